package editor

/**
 * Points the editor at one line of the document identified by documentKey.
 */
internal data class EditorReveal(
        val documentKey: Any,
        val line: Int
)
