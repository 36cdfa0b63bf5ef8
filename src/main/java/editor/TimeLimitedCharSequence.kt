package editor

// Wraps a long subject so regex engines can be bounded by wall-clock time.
internal class TimeLimitedCharSequence(private val delegate: CharSequence, private val deadlineNanos: Long) : CharSequence {
    /**
     * Plain counter with no synchronization, so one instance belongs to one matching thread.
     */
    private var accessCount = 0

    override val length: Int get() = delegate.length

    override fun get(index: Int): Char {
        checkDeadline()
        return delegate[index]
    }

    /**
     * Slices keep the same deadline, so work on a subsequence still counts against the original
     * budget.
     */
    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
        TimeLimitedCharSequence(delegate.subSequence(startIndex, endIndex), deadlineNanos)

    override fun toString(): String = delegate.toString()

    // Only looks at the clock every 4096 accesses to keep the overhead low.
    private fun checkDeadline() {
        accessCount += 1
        // Masking with 0xFFF is true once every 4096 reads; overflow of the counter only shifts
        // when checks happen.
        if ((accessCount and 0xFFF) == 0 && System.nanoTime() > deadlineNanos) {
            throw EditorStateException()
        }
    }
}
