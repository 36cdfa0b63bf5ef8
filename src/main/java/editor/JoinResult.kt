package editor

/**
 * A whole text after an edit and the caret position to place in it.
 */
data class JoinResult(
    val text: String,
    val caret: Int,
)
