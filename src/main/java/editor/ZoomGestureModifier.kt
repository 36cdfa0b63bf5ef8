/*
 * Reports pointer Enter and Exit to EditorZoom.setActive and turns scroll events, handled on the
 * Initial pass, into zoomByScroll calls when ScrollThrottle.debounce accepts them.
 */
package editor

import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.onPointerEvent

/**
 * Opt-in zoom gesture handling for code editor surfaces: tracks whether the
 * pointer is over the editor and turns Ctrl/⌘ + scroll into editor zoom.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.zoomGesture(): Modifier = composed {
    // Remembered so the throttle state survives recomposition.
    val scrollThrottle = remember { ScrollThrottle() }

    onPointerEvent(PointerEventType.Enter) {
        EditorZoom.setActive(true)
    }
    .onPointerEvent(PointerEventType.Exit) {
        EditorZoom.setActive(false)
    }
    .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) {
        val modifiers = it.keyboardModifiers
        // An event with no changes has no timestamp and is ignored.
        val timeMillis = it.changes.firstOrNull()?.uptimeMillis ?: return@onPointerEvent

        // The debounce call gets whether Meta or Ctrl is held, along with the event time.
        if (!scrollThrottle.debounce(modifiers.isMetaPressed || modifiers.isCtrlPressed, timeMillis)) return@onPointerEvent

        // Vertical deltas of all changes are summed into one zoom step.
        val scrollAmount = it.changes.sumOf { it.scrollDelta.y.toDouble() }.toFloat()
        if (scrollAmount != 0f) EditorZoom.zoomByScroll(scrollAmount)
        it.changes.forEach { it.consume() }
    }
}
