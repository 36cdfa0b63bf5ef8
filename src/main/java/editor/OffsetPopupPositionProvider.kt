/*
 * Places a popup at a fixed offset and ignores the anchor bounds and layout direction. The
 * vertical position comes from signaturePopupY, given the offset's y, the gap, the popup height
 * and the margin as minY; x is clamped into the window width.
 */
package editor

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class SignaturePopupPositionProvider(
    private val offset: IntOffset,
    private val gap: Int,
    private val margin: Int
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        val y = signaturePopupY(
            anchorY = offset.y,
            gap = gap,
            popupHeight = popupContentSize.height,
            minY = margin
        )
        // Example: offset.x 900 and popup width 300 in a 1000 window give maxX 700, so x is 700;
        // clamping at 0 keeps the range valid for wide popups.
        val maxX = (windowSize.width - popupContentSize.width).coerceAtLeast(0)
        val x = offset.x.coerceIn(0, maxX)
        return IntOffset(x, y)
    }
}
