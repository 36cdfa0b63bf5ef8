package editor

/**
 * Holds a boolean state that is only replaced by a new sample when at least [intervalMs] has
 * passed since the previous sample (or on the first sample). Returns the held state ANDed with
 * the current sample.
 */
class ScrollThrottle(private val intervalMs: Long = 300L) {
    private var lastTime: Long? = null
    private var lastState: Boolean = false
    fun debounce(state: Boolean, now: Long): Boolean {
        // With no earlier call the sample is always taken.
        val interval = lastTime?.let { now - it } ?: Long.MAX_VALUE
        // The gap counts from any call, not the last kept one.
        lastTime = now
        if (interval >= intervalMs) {
            lastState = state
        }
        return lastState && state
    }
}
