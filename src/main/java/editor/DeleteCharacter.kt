package editor

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

object DeleteCharacter {

    /**
     * Remove the entire line the caret is on and place the caret on the
     * adjacent line. No-op on empty text.
     */
    fun deleteCharacter(
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit,
    ): Boolean {
        val text = value.text
        if (text.isEmpty()) return false
        val sel = value.selection
        val (lineStart, lineEnd) = LineBoundsFinder.findLineBounds(text, sel.start, sel.end)

        val removeStart: Int
        val removeEnd: Int
        when {
            // Deleting the line's own newline keeps the lines around it joined correctly.
            lineEnd < text.length -> { // line has a trailing newline
                removeStart = lineStart
                removeEnd = lineEnd + 1
            }
            // The last line has no newline after it, so the one before it goes instead, and no
            // empty trailing line is left.
            lineStart > 0 -> { // last line: also drop the newline before it
                removeStart = lineStart - 1
                removeEnd = lineEnd
            }
            else -> {
                // A single line: the whole text is removed.
                removeStart = 0
                removeEnd = text.length
            }
        }

        val newText = text.substring(0, removeStart) + text.substring(removeEnd)
        // The caret lands at the start of the next line, or at the end of the previous line when
        // the last line was removed.
        val caret = removeStart.coerceAtMost(newText.length)
        onValueChange(TextFieldValue(newText, TextRange(caret)))
        return true
    }
}
