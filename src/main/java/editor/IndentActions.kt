package editor

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** One indent level. */
private val indentString: String = " ".repeat(4)

/**
 * Shifts every selected line one level, including lines cut by the
 * selection.  Without a multi-line selection, the selection is replaced
 * by one indent level.
 */
fun TextFieldValue.indentOnTab(onChange: (TextFieldValue) -> Unit): Boolean {
    val text = this.text
    val start = minOf(selection.start, selection.end)
    val end = maxOf(selection.start, selection.end)
    // A selection that stays on one line is treated like a typed tab and replaced with one level.
    // Only a selection that contains a line break shifts whole lines.
    if (selection.collapsed || text.substring(start, end).indexOf('\n') < 0) {
        onChange(
            TextFieldValue(
                text = text.substring(0, start) + indentString + text.substring(end),
                selection = TextRange(start + indentString.length),
            ),
        )
        return true
    }

    // Blank lines keep their text, so the widths are 0 for them and one level for every other
    // line. Both lists come from the same split, so they stay aligned.
    val bounds = LineBoundsFinder.findLineBounds(text, selection.start, selection.end)
    // Blank lines stay as they are; every other line gains one indent level.
    // These widths drive the caret mapping below.
    val indents =
        text
            .substring(bounds.start, bounds.end)
            .split('\n')
            .map { if (it.isBlank()) 0 else indentString.length }
    val indented =
        text
            .substring(bounds.start, bounds.end)
            .split('\n')
            .joinToString("\n") { if (it.isBlank()) it else indentString + it }
    onChange(
        TextFieldValue(
            text = text.substring(0, bounds.start) + indented + text.substring(bounds.end),
            selection =
                TextRange(
                    mapCaretAfterIndent(bounds.start, text, indents, bounds.endLine - bounds.startLine, selection.start),
                    mapCaretAfterIndent(bounds.start, text, indents, bounds.endLine - bounds.startLine, selection.end),
                ),
        ),
    )
    return true
}

/**
 * Width one unindent removes from the start of [line]: a leading tab
 * counts as one character, otherwise leading spaces up to one level.
 */
private fun leadingIndentWidth(line: String): Int {
    if (line.startsWith('\t')) return 1
    var removed = 0
    // A line with fewer than a full level of leading spaces loses only what it has. A line with no
    // leading spaces reports 0, and getOrElse keeps a short line from indexing past its end.
    while (removed < indentString.length && line.getOrElse(removed) { '\u0000' } == ' ') {
        removed++
    }
    return removed
}

/**
 * Removes spaces back to the previous indent stop when only spaces
 * precede the collapsed caret on its line.
 */
fun TextFieldValue.unindentBeforeCaret(onChange: (TextFieldValue) -> Unit): Boolean {
    if (!selection.collapsed) return false
    val text = this.text
    val caret = selection.start
    val lineStart = text.lastIndexOf('\n', caret - 1) + 1
    val before = caret - lineStart
    // The shortcut applies only when the caret follows spaces alone. A tab or any other character
    // before it leaves the key to the default handling.
    if (before == 0 || !text.substring(lineStart, caret).all { it == ' ' }) return false
    // Spaces inside a string literal or line comment are text, not indentation.
    if (isInsideComment(text, caret)) return false
    // Spaces left after the previous indent stop, from 1 up to a full level. With a width of 4, 6
    // spaces remove 2 and 8 spaces remove 4, so the caret always lands on a stop.
    val removed = ((before - 1) % indentString.length) + 1
    onChange(
        TextFieldValue(
            text = text.substring(0, caret - removed) + text.substring(caret),
            selection = TextRange(caret - removed),
        ),
    )
    return true
}

/**
 * Removes up to one level of indentation from each line touched by a
 * multi-line selection, or otherwise from the caret's line.
 */
fun TextFieldValue.unindentLines(onChange: (TextFieldValue) -> Unit): Boolean {
    val text = this.text
    val start = minOf(selection.start, selection.end)
    val end = maxOf(selection.start, selection.end)
    // A selection within one line unindents only the line holding its start.
    if (selection.collapsed || text.substring(start, end).indexOf('\n') < 0) {
        // Only the line holding the selection start is unindented.
        val lineStart = text.lastIndexOf('\n', start - 1) + 1
        val removed = leadingIndentWidth(text.substring(lineStart))
        if (removed == 0) return false
        onChange(
            TextFieldValue(
                text = text.substring(0, lineStart) + text.substring(lineStart + removed),
                // Shift the selection left, but not past the line start.
                selection =
                    TextRange(
                        (selection.start - removed).coerceAtLeast(lineStart),
                        (selection.end - removed).coerceAtLeast(lineStart),
                    ),
            ),
        )
        return true
    }

    val bounds = LineBoundsFinder.findLineBounds(text, selection.start, selection.end)
    val widths =
        text
            .substring(bounds.start, bounds.end)
            .split('\n')
            .map { leadingIndentWidth(it) }
    // Nothing to remove; the key is still consumed.
    if (widths.all { it == 0 }) return true
    val unindented =
        text
            .substring(bounds.start, bounds.end)
            .split('\n')
            .mapIndexed { index, line -> line.substring(widths[index]) }
            .joinToString("\n")
    onChange(
        TextFieldValue(
            text = text.substring(0, bounds.start) + unindented + text.substring(bounds.end),
            selection =
                TextRange(
                    mapCaretAfterUnindent(bounds.start, text, bounds.endLine - bounds.startLine, widths, selection.start),
                    mapCaretAfterUnindent(bounds.start, text, bounds.endLine - bounds.startLine, widths, selection.end),
                ),
        ),
    )
    return true
}

/** Caret offset after [indentOnTab] indents the block starting at [blockStart]. */
private fun mapCaretAfterIndent(
    blockStart: Int,
    text: String,
    indents: List<Int>,
    lineSpan: Int,
    caret: Int,
): Int {
    val crossedLines = (blockStart until caret).count { text[it] == '\n' }
    // Each line the caret passes, plus its own line, adds that line's indent width. The count is
    // capped at the block's last line, so a caret past the block gets every added width.
    return caret + indents.take(minOf(crossedLines, lineSpan) + 1).sum()
}

/**
 * Offset of the caret when unindenting the lines within the block starting
 * at [blockStart].  The caret slides left by the characters removed from
 * the lines before it; on its own line the removed width is capped at its
 * column so it never crosses the line start.
 */
private fun mapCaretAfterUnindent(
    blockStart: Int,
    text: String,
    lineSpan: Int,
    widths: List<Int>,
    caret: Int,
): Int {
    var line = 0
    var currentLineStart = blockStart
    for (pos in blockStart until caret) {
        if (text[pos] == '\n') {
            line++
            currentLineStart = pos + 1
        }
    }
    val columnInLine = caret - currentLineStart
    // A caret past the block moves left by everything removed.
    if (line > lineSpan) return caret - widths.sum()
    // On its own line the caret moves left only by as much of the removed width as lies before it.
    // A caret at column 2 of a line losing 4 spaces ends at the line start.
    val removedHere = widths[line].coerceAtMost(columnInLine)
    return caret - widths.take(line).sum() - removedHere
}
