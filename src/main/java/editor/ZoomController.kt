/*
 * Holds the editor zoom in a state flow, seeded lazily from the config store, and sends every zoom
 * request through one synchronized applyZoom. Each request transforms a base value, clamps it to
 * 1..2 and publishes it rounded to hundredths. It then schedules a save 500 ms later, cancelling
 * any save still waiting, so a burst of changes writes once. Pinch input has effect only while the
 * last setActive call passed true.
 */
package editor

import ge.devtool.app.storage.ConfigStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Zoom state and persistence for a single editor-zoom store. Zoom changes
 * apply instantly, while writes are debounced so repeated changes do not
 * hammer the settings file.
 */
internal class ZoomController(
    private val settingsStore: ConfigStore<ZoomSettings>,
    private val scope: CoroutineScope,
) {
    /**
     * Read on first access; the stored value is clamped and rounded like every later one.
     */
    private val mutableZoom: MutableStateFlow<Float> by lazy {
        MutableStateFlow(roundZoom(settingsStore.load().zoom))
    }
    val zoom: StateFlow<Float> by lazy { mutableZoom.asStateFlow() }

    @Volatile
    private var saveJob: Job? = null
    private var pendingZoom: Float? = null
    @Volatile
    private var active = false

    /** Marks whether the pointer is over an editor; gates [zoomByPinch]. */
    fun setActive(value: Boolean) {
        active = value
    }

    fun zoomIn() = applyZoom(immediate = true) { it.increment() }

    fun zoomOut() = applyZoom(immediate = true) { it.decrement() }

    fun resetZoom() = applyZoom(immediate = true) { it.zoomToDefault() }

    fun setZoom(value: Float) = applyZoom(immediate = true) { value.keepZoom() }

    fun zoomByPinch(scaleDelta: Double) {
        if (!active) return

        applyZoom { it.pinchZoom(scaleDelta) }
    }

    fun zoomByScroll(delta: Float) {
        applyZoom { it.scrollZoom(delta) }
    }

    @Synchronized
    private fun applyZoom(immediate: Boolean = false, transform: (Float) -> Float) {
        val live = mutableZoom.value
        // Scroll and pinch start from the unrounded pendingZoom so small deltas accumulate: with
        // live 1.50, a scroll delta of -1 gives 1.5333, shown as 1.53, and a second -1 continues
        // to 1.5667, shown as 1.57.
        val base = if (immediate) live else pendingZoom ?: live
        // Zoom is kept within 1.0..2.0
        val newZoom = transform(base).coerceIn(1f, 2f)
        pendingZoom = newZoom
        val rounded = mutableZoom.updateAndGet { roundZoom(newZoom) }
        // If rounding leaves the value unchanged, no save is scheduled, but pendingZoom keeps the
        // fraction.
        if (rounded == live) return

        saveJob?.cancel()
        saveJob = scope.launch {
            delay(debounceMillis)
            settingsStore.save(ZoomSettings(rounded))
        }
    }

    private fun Float.increment() = this + stepSize

    private fun Float.decrement() = this - stepSize

    private fun Float.zoomToDefault() = defaultZoom

    private fun Float.keepZoom() = this

    /**
     * A scaleDelta of 0.2 multiplies zoom by 1.1.
     */
    private fun Float.pinchZoom(scaleDelta: Double) = this * (1f + scaleDelta.toFloat() * pinchSensitivity)

    /**
     * A negative delta zooms in: a delta of -3 adds one step of 0.1.
     */
    private fun Float.scrollZoom(delta: Float) = this - delta / scrollDivisor * stepSize

    companion object {
        const val defaultZoom = 1f
        const val stepSize = 0.1f

        fun roundZoom(value: Float): Float = (value.coerceIn(1f, 2f) * 100).roundToInt() / 100f

        private const val scrollDivisor = 3f
        private const val debounceMillis = 500L
        private const val pinchSensitivity = 0.5f
    }
}
