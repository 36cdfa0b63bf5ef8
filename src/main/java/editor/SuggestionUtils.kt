package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/**
 * An empty name is rejected, so insertions starting with '(' keep their full text.
 */
private fun isIdentifier(value: String): Boolean =
    value.isNotEmpty() && value.all { it.isLetterOrDigit() || it == '_' }

/**
 * The popup item's replace range is inclusive, so end is last + 1; both ends are clamped so a
 * stale range from an older text cannot index past it, and end never precedes start.
 */
fun buildReplacement(text: String, item: CompletionItem): ReplacementInfo {
    val start = item.replace.first.coerceIn(0, text.length)
    // Inclusive range 4..6 on a 10-character text gives start 4 and end 7. A stale 8..20 gives
    // 8..10.
    val end = (item.replace.last + 1).coerceIn(start, text.length)
    val insertion = item.insertText
    // When a call's parenthesis already follows, only the name is inserted.
    val insertedName = insertion.substringBefore('(', "").trimEnd().takeIf { isIdentifier(it) }
    // Only spaces are skipped before the parenthesis; with "foo(x)" and text "  (" the name "foo"
    // is inserted and the caret lands after it.
    if (insertedName != null && text.substring(end).trimStart(' ').startsWith('(')) {
        return ReplacementInfo(start, end, insertedName, insertedName.length)
    }
    // Keeps the caret inside the inserted text. An offset of 9 with insertion "tap()" becomes 5.
    val cursorOffset = item.caretOffset.coerceIn(0, insertion.length)
    return ReplacementInfo(start, end, insertion, cursorOffset)
}

/**
 * Compute the popup offset for the line holding [caret], anchored at the tapped position.
 * The displayed line comes from [lineMap], falling back to the text line.
 */
fun computePopupOffset(
    text: String,
    caret: Int,
    lineMap: Map<Int, Int>,
    lineHeight: Float,
    scrollState: ScrollState,
    tapOffset: IntOffset,
    density: Density,
    verticalGap: Int = 12
): IntOffset {
    // A caret beyond the text is clamped so substring cannot throw.
    val clampedCaret = caret.coerceIn(0, text.length)
    // The 0-based text line is the number of newlines before the caret. With "a\nb" and caret 3,
    // the line is 1.
    val line = text.substring(0, clampedCaret).count { it == '\n' }
    // Lines absent from [lineMap] are shown at their own index.
    val displayLine = lineMap[line] ?: line

    return PopupGeometry.calculatePopupOffset(
        lineIndex = displayLine,
        lineHeightPx = lineHeight,
        scrollOffset = scrollState.value,
        barOffset = tapOffset,
        density = density,
        popupPadding = verticalGap
    )
}
