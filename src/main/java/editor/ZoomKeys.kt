package editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed

/*
 * Zoom shortcuts, active while Cmd (macOS) or Ctrl is held without Alt or Shift:
 *   - `=` / `+` / numpad `+`  → [EditorZoom.zoomIn]
 *   - `-` / numpad `-`        → [EditorZoom.zoomOut]
 *   - `0` / numpad `0`        → [EditorZoom.resetZoom]
 */

/** Return `true` if Cmd or Ctrl is pressed and neither Alt nor Shift is. */
fun isZoomModifier(keyEvent: KeyEvent): Boolean {
    // Ctrl counts the same as Cmd, so the shortcut works on macOS and on other platforms without a
    // platform check.
    val meta = keyEvent.isMetaPressed || keyEvent.isCtrlPressed
    return meta && !keyEvent.isAltPressed && !keyEvent.isShiftPressed
}

/** Return `true` if the key was consumed, `false` to let it pass on. */
internal fun onZoomKey(key: Key): Boolean {
    // Both main-row and numpad keys map to the same action, so either keyboard layout can zoom.
    return when (key) {
        Key.Equals, Key.Plus, Key.NumPadAdd -> {
            EditorZoom.zoomIn(); true
        }
        Key.Minus, Key.NumPadSubtract -> {
            EditorZoom.zoomOut(); true
        }
        Key.Zero, Key.NumPad0 -> {
            EditorZoom.resetZoom(); true
        }
        else -> false
    }
}
