package editor

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Position provider that places a popup at a fixed **offset** from
 * the window origin while guaranteeing the popup stays fully inside the window.
 *
 * Usage:
 * ```
 * Popup(popupPositionProvider = ClampedPopupPosition(offset)) { ... }
 * ```
 */
class ClampedPopupPosition(
    private val offset: IntOffset,
) : PopupPositionProvider {

    /**
     * The anchor bounds and layout direction are ignored; only the fixed offset and the window
     * size decide the position.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Clamp so the popup never extends past any window edge.
        val x = offset.x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        // When the popup is larger than the window, the upper bound is floored at 0 so coerceIn
        // never gets an empty range and the popup pins to the top-left edge. For example, a 300 px
        // window with a 400 px popup gives coerceIn(0, 0).
        val y = offset.y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
        return IntOffset(x, y)
    }
}
