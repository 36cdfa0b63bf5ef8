/*
 * Draws a popup context menu and its nested submenus. ContextMenuPopup places a focusable Popup
 * through MenuPosition and fills it with MenuList. Each MenuList remembers which of its rows has
 * an open submenu. Each MenuRow, on hover, opens a further non-focusable Popup holding another
 * MenuList. The one onDismiss is passed down every level, so a click on any leaf row, or Esc,
 * closes the whole tree at once.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

import ge.devtool.app.ui.chrome.Icon

/**
 * A context menu at [offset] from the top-left of the composable that hosts it, kept inside the
 * window. A click on an item runs it and then [onDismiss]; Esc or a click outside runs [onDismiss].
 * Items with a submenu open it beside themselves on hover.
 */
@Composable
fun ContextMenuPopup(
    items: List<ContextMenuEntry>,
    offset: IntOffset,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clamps the menu to the window on both axes: with a window 800 wide, a menu 200 wide and
    // anchor.left + offset.x = 750, x becomes 600. The upper bound is floored at 0 so coerceIn
    // never gets a range whose end is below its start; a menu larger than the window then sits at
    // 0.
    val position = remember(offset) { MenuPosition { anchor, window, popup ->
        IntOffset(
            (anchor.left + offset.x).coerceIn(0, (window.width - popup.width).coerceAtLeast(0)),
            (anchor.top + offset.y).coerceIn(0, (window.height - popup.height).coerceAtLeast(0)),
        )
    } }
    // Focusable so key events reach it. The preview handler consumes only an Esc key-down, and
    // every other key passes on unhandled. A click outside arrives through onDismissRequest.
    Popup(
        popupPositionProvider = position,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
        onPreviewKeyEvent = { it.type == KeyEventType.KeyDown && it.key == Key.Escape && run { onDismiss(); true } },
        onKeyEvent = { false },
    ) {
        MenuList(items, onDismiss, modifier)
    }
}

/**
 * Used for the top menu and, recursively, for each submenu. openIndex is remembered per items
 * list, so a new list starts with nothing open.
 */
@Composable
private fun MenuList(items: List<ContextMenuEntry>, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // Index of the item whose submenu is open; hovering another item closes it.
    var openIndex by remember(items) { mutableStateOf(-1) }
    Column(
        modifier
            .widthIn(min = 180.dp, max = 320.dp)
            .background(EditorColors.popupBg, RoundedCornerShape(6.dp))
            .border(1.dp, EditorColors.gutterLine, RoundedCornerShape(6.dp))
            .padding(vertical = 4.dp),
    ) {
        // The index counts separators too, which does no harm because the same index is both
        // stored and compared.
        items.forEachIndexed { index, entry ->
            when (entry) {
                ContextMenuEntry.Separator -> Box(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(EditorColors.gutterLine),
                )
                is ContextMenuEntry.Item -> MenuRow(entry, open = index == openIndex, onHover = { openIndex = index }, onDismiss)
            }
        }
    }
}

/**
 * onPointerEvent is an experimental API, hence the opt-in.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun MenuRow(item: ContextMenuEntry.Item, open: Boolean, onHover: () -> Unit, onDismiss: () -> Unit) {
    var hovered by remember { mutableStateOf(false) }
    val fg = if (item.enabled) EditorColors.defaultFg else EditorColors.mutedFg.copy(alpha = 0.5f)
    Box {
        // Enter both highlights the row and marks it as the list's open index. Exit only clears
        // the highlight, so a submenu stays open until another row of the same list is hovered.
        // Rows with a submenu are not clickable, so their onClick never runs.
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (hovered && item.enabled) EditorColors.defaultFg.copy(alpha = 0.08f) else Color.Transparent)
                .onPointerEvent(PointerEventType.Enter) { hovered = true; onHover() }
                .onPointerEvent(PointerEventType.Exit) { hovered = false }
                .clickable(enabled = item.enabled && item.submenu == null) { item.onClick(); onDismiss() }
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed slot, even when there is no icon, keeps the labels of all rows aligned.
            Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                item.icon?.let { Icon(it, 14.dp, if (item.enabled) Color.Unspecified else fg) }
            }
            Spacer(Modifier.width(8.dp))
            Text(item.label, color = fg, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            // A submenu's arrow takes the place of the shortcut, so a shortcut set on such an item
            // is never shown.
            val trailing = if (item.submenu != null) "›" else item.shortcut
            if (trailing != null) {
                Spacer(Modifier.width(16.dp))
                Text(trailing, color = EditorColors.mutedFg, style = MaterialTheme.typography.labelSmall)
            }
        }
        // Flip example: with a window 1000 wide, anchor.right at 900 and a submenu 200 wide, 1100
        // > 1000, so x = anchor.left - 200. The submenu is not focusable, so focus and the Esc
        // handling stay with the top popup.
        if (open && item.enabled && item.submenu != null) {
            // Beside the row, flipped to its left when there is no room on the right.
            Popup(
                popupPositionProvider = remember { MenuPosition { anchor, window, popup ->
                    val x = if (anchor.right + popup.width <= window.width) anchor.right else anchor.left - popup.width
                    IntOffset(x.coerceAtLeast(0), anchor.top.coerceIn(0, (window.height - popup.height).coerceAtLeast(0)))
                } },
                properties = PopupProperties(focusable = false),
            ) {
                // No modifier is passed here; the caller's modifier styles only the top list.
                MenuList(item.submenu, onDismiss)
            }
        }
    }
}

/** Places a menu from the anchor's window bounds, the window size and the menu's size. */
private class MenuPosition(
    private val place: (anchor: IntRect, window: IntSize, popup: IntSize) -> IntOffset,
) : PopupPositionProvider {
    /**
     * The layout direction is ignored, so right-to-left layouts are placed the same way.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = place(anchorBounds, windowSize, popupContentSize)
}
