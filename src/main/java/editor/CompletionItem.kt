/*
 * One completion suggestion: inserted text, the replaced range, and where the caret lands.
 */
package editor

import kotlin.ranges.IntRange

public data class CompletionItem(
    val label: String,
    val detail: String,
    val description: String,
    val insertText: String,
    val replace: IntRange,
    val type: TokenType,
    val caretOffset: Int = insertText.length,
    val example: String = ""
)
