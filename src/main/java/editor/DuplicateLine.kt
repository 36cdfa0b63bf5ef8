package editor

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

object DuplicateLine {

    /**
     * With a collapsed selection, duplicate the current line below and leave the
     * caret at the same column on the copy. With a non-empty selection, insert a
     * second copy directly after the selection and reselect that copy.
     */
    fun duplicateLine(
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit,
    ): Boolean {
        val text = value.text
        val sel = value.selection
        if (sel.collapsed) {
            val (lineStart, lineEnd) = LineBoundsFinder.findLineBounds(
                text, sel.start, sel.end
            )
            val lineBody = text.substring(lineStart, lineEnd)
            val insertAt = lineEnd
            // The newline comes before the copy, so this also works on a last line that has no
            // trailing newline.
            val insertion = "\n$lineBody"
            val newText =
                text.substring(0, insertAt) + insertion + text.substring(insertAt)
            val col = sel.start - lineStart
            // Example: line "abc" at 0, caret 2: the text becomes "abc\nabc" and the caret goes to
            // 3+1+2 = 6.
            val newPos = insertAt + 1 + col.coerceAtMost(lineBody.length)
            onValueChange(TextFieldValue(newText, TextRange(newPos)))
        } else {
            val selection = text.substring(sel.min, sel.max)
            // The copy goes after the original, so the original selection offsets stay valid for
            // the text before it.
            val insertAt = sel.max
            val newText = text.substring(0, insertAt) + selection +
                text.substring(insertAt)
            onValueChange(
                TextFieldValue(newText, TextRange(insertAt, insertAt + selection.length))
            )
        }
        return true
    }
}
