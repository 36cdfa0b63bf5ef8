/*
 * Places a popup at a fixed offset and ignores the anchor bounds and layout direction.
 * Horizontally it keeps the popup inside the window width; vertically it flips the popup above the
 * offset when it would overflow the bottom.
 */
package editor

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class FlipAbovePositionProvider(
    private val offset: IntOffset,
    private val gap: Int
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // Clamping at 0 keeps the coerceIn range valid when the popup is wider than the window.
        val maxX = (windowSize.width - popupContentSize.width).coerceAtLeast(0)
        // Example: offset.y 500, height 200, gap 8 in a 600 window overflows (700 > 600), giving y
        // 292.
        val y = if (offset.y + popupContentSize.height > windowSize.height) {
            (offset.y - popupContentSize.height - gap).coerceAtLeast(0)
        } else {
            offset.y.coerceAtLeast(0)
        }
        val x = offset.x.coerceIn(0, maxX)
        return IntOffset(x, y)
    }
}
