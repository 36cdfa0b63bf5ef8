/*
 * Holds edited text, caret offset, and a completion-suppression flag.
 */
package editor

data class EnterInsertResult(
    val text: String,
    val caret: Int,
    val suppressCompletion: Boolean,
)
