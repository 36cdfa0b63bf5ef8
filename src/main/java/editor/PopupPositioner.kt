package editor

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/**
 * Pure-math helper for popup positioning in CodeEditor.
 */
object PopupGeometry {

    /** Computes (first - second + offsetPx - paddingPx), truncated to Int. */
    fun diffOffset(first: Int, second: Int, offsetPx: Float, paddingPx: Float): Int = (first - second + offsetPx - paddingPx).toInt()

    /**
     * @param lineIndex     zero-based line number under cursor
     * @param lineHeightPx  pixels per line
     * @param scrollOffset  current vertical scroll offset
     * @param barOffset     window offset of the editor text bar
     * @param density       current display density
     * @param popupPadding  gap between line bottom and popup — defaults to 12 dp
     * @return popup top-left corner in window coordinates
     */
    fun calculatePopupOffset(lineIndex: Int, lineHeightPx: Float, scrollOffset: Int, barOffset: IntOffset, density: Density, popupPadding: Int = 12): IntOffset {
        // Uses the bottom edge of the cursor's line, so the popup sits below it. Line 0 at 20px
        // per line with scroll 5 gives y = 15.
        val y = (
            (lineIndex + 1) * lineHeightPx - scrollOffset
            ).toInt()
        // barOffset is already the text column's origin (past the gutter), so x adds no gutter width.
        val padPx = with(density) { popupPadding.dp.toPx() }.toInt()
        return IntOffset(barOffset.x, barOffset.y + y + padPx)
    }
}
