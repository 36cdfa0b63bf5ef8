package editor

import ge.devtool.app.storage.ConfigStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow

/**
 * App-wide editor zoom, shared by every code editor surface. Changes are
 * coalesced into one save after a quiet period, and the value survives
 * restarts in the `editor_zoom.json` config file.
 */
object EditorZoom {
    /**
     * Built once for the whole app, so every editor surface reads and writes the same zoom state
     * and config file. The IO scope carries the debounced saves.
     */
    private val controller = ZoomController(
        settingsStore = ConfigStore("editor_zoom.json", ZoomSettings.serializer(), ZoomSettings()),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    )

    /** Current zoom factor. 1.0 is standard size. */
    val zoom: StateFlow<Float> get() = controller.zoom

    /** Active zoom is coerced to this range. */
    val zoomRange: ClosedFloatingPointRange<Float> = 1f..2f

    /**
     * Steps up by ZoomController.stepSize from the live value, ignoring any unsaved scroll or
     * pinch remainder.
     */
    fun zoomIn() = controller.zoomIn()

    fun zoomOut() = controller.zoomOut()

    /**
     * Returns to ZoomController.defaultZoom, and the reset is saved like any other change.
     */
    fun resetZoom() = controller.resetZoom()

    /** Direct set, clamped to [zoomRange] and rounded to 2 decimals; a no-op (no save) if unchanged. */
    fun setZoom(value: Float) = controller.setZoom(value)

    /** Apply an incremental wheel delta, driven live by the scroll wheel. */
    fun zoomByScroll(delta: Float) = controller.zoomByScroll(delta)

    /** Apply a pinch scale delta; ignored unless the pointer is over a code editor. */
    fun zoomByPinch(scaleDelta: Double) = controller.zoomByPinch(scaleDelta)

    /**
     * Called by zoomGesture on pointer enter and exit. While false, pinch deltas are dropped.
     */
    fun setActive(active: Boolean) = controller.setActive(active)
}
