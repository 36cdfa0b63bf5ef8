/*
 * Swaps the block of whole lines under the caret or selection with the line above or below it,
 * rebuilding the text by concatenation and shifting the selection by the neighbour's length plus
 * one newline. Line bounds come from LineBoundsFinder, so a multi-line selection moves as one
 * block.
 */
package editor

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

object MoveLine {

    /** Move whole lines up/down. Caret follows its line; no-op at file edges. */
    fun moveLine(
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit,
        up: Boolean,
    ): Boolean {
        val text = value.text
        val sel = value.selection
        val (lineStart, lineEnd) = LineBoundsFinder.findLineBounds(text, sel.start, sel.end)
        val lineBody = text.substring(lineStart, lineEnd)

        if (up) {
            if (lineStart == 0) return true
            // previous line spans [prevStart, prevEnd); prevEnd is the newline after it
            val prevEnd = lineStart - 1
            // For "ab\ncd" with the caret at 4, prevBody is "ab", the text becomes "cd\nab" and
            // the caret lands at 1.
            val prevStart = text.lastIndexOf('\n', prevEnd - 1) + 1
            val prevBody = text.substring(prevStart, prevEnd)
            // result: [prevStart] lineBody '\n' prevBody [lineEnd ...]
            val newText = text.substring(0, prevStart) + lineBody + "\n" + prevBody +
                text.substring(lineEnd)
            val shift = -(prevBody.length + 1)
            val newSel = TextRange(
                (sel.start + shift).coerceAtLeast(prevStart),
                (sel.end + shift).coerceAtLeast(prevStart),
            )
            onValueChange(TextFieldValue(newText, newSel))
        } else {
            // A block that ends at the end of the text has no line below it.
            if (lineEnd >= text.length) return true
            val nextStart = lineEnd + 1
            val nextEnd = text.indexOf('\n', nextStart).let { if (it < 0) text.length else it }
            val nextBody = text.substring(nextStart, nextEnd)
            // result: [lineStart] nextBody '\n' lineBody [nextEnd ...]
            val newText = text.substring(0, lineStart) + nextBody + "\n" + lineBody +
                text.substring(nextEnd)
            // For "ab\ncd" with the caret at 1, nextBody is "cd", so the caret moves by 3 to 4.
            val shift = nextBody.length + 1
            onValueChange(
                TextFieldValue(newText, TextRange(sel.start + shift, sel.end + shift))
            )
        }
        return true
    }
}
