package editor

/**
 * Outcome of a rename: [Text] is the error shown under the rename field; [Values] maps each changed
 * unit id to its rewritten source.
 */
sealed interface ReplaceResult {
    data class Text(val value: String) : ReplaceResult
    /**
     * An empty map means there is nothing to change.
     */
    data class Values(val value: Map<String, String>) : ReplaceResult
}
