/*
 * Joins the caret's line with a neighbour by deleting the newline between them and the lower
 * line's leading spaces and tabs; each remover returns the new text and caret, or null when a
 * guard fails, for applyEdit to emit.
 */
package editor

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

object LineEdits {

    /**
     * The caret must sit at the start of an indented line under a non-blank one; for "foo\n  bar"
     * with pos 4, range 3 to 6 is removed, giving "foobar" with the caret at 3.
     */
    fun removeLineAbove(text: String, pos: Int, end: Int): JoinResult? {
        if (!isValidRange(text, pos, end)) return null
        if (text.getOrNull(pos - 1) != '\n') return null
        val blanks = countBlanks(text, pos)
        if (blanks == 0) return null
        if (isLineBlankBefore(text, pos - 1)) return null
        if (isInsideComment(text, pos)) return null
        val lineStart = pos - 1
        return JoinResult(text.removeRange(lineStart, pos + blanks), lineStart)
    }

    /**
     * The caret must sit at the end of a non-blank line whose next line is indented; the caret
     * stays where the two lines now meet.
     */
    fun removeLineBelow(text: String, pos: Int, end: Int): JoinResult? {
        if (!isValidRange(text, pos, end)) return null
        if (text.getOrNull(pos) != '\n') return null
        val blanks = countBlanks(text, pos + 1)
        if (blanks == 0) return null
        if (isLineBlankBefore(text, pos)) return null
        if (isInsideComment(text, pos)) return null
        return JoinResult(text.removeRange(pos, pos + 1 + blanks), pos)
    }

    private fun isValidRange(text: String, start: Int, end: Int): Boolean =
        start == end && start in 0..text.length

    private fun isLineBlankBefore(text: String, pos: Int): Boolean {
        val lineStart = text.lastIndexOf('\n', pos - 1) + 1
        return text.substring(lineStart, pos).isBlank()
    }

    private fun countBlanks(text: String, from: Int): Int {
        var i = from
        while (i < text.length && (text[i] == ' ' || text[i] == '\t')) i++
        return i - from
    }

    /** Emits the edit as a new value with a collapsed caret; always returns true. */
    fun applyEdit(edit: JoinResult, onChange: (TextFieldValue) -> Unit): Boolean {
        onChange(TextFieldValue(edit.text, TextRange(edit.caret)))
        return true
    }
}
