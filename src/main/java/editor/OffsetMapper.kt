package editor

/**
 * Maps offsets between the source text and the displayed text, in which the body of
 * each folded span is replaced by a gap of fixed width.
 */
class OffsetMapper(
    /** Folded spans, in order. Each span's body runs from after start up to end. */
    private val foldedSpans: List<LineSpan>,
    /** Width of the replacement text inserted in place of a folded body. */
    private val foldGapWidth: Int,
    private val displayLength: Int,
    private val sourceLength: Int,
) {
    fun toDisplayOffset(offset: Int): Int {
        // With no folds the two texts line up, so only clamping is needed.
        if (foldedSpans.isEmpty()) return offset.coerceIn(0, displayLength)
        var cumulativeSourceRemoved = 0
        for (span in foldedSpans) {
            val bodyStart = span.start + 1
            val bodyEnd = span.end
            if (offset < bodyStart) {
                // Before this body, only the earlier folds have moved the offset.
                return (offset - cumulativeSourceRemoved).coerceIn(0, displayLength)
            }
            if (offset < bodyEnd) {
                // Any source offset inside the folded body maps to the start of the gap.
                return (bodyStart - cumulativeSourceRemoved).coerceIn(0, displayLength)
            }
            // Each fold shrinks the display by its body length minus the gap; for example a body
            // of 10 with gap 3 removes 7.
            cumulativeSourceRemoved += (bodyEnd - bodyStart) - foldGapWidth
        }
        return (offset - cumulativeSourceRemoved).coerceIn(0, displayLength)
    }

    fun toSourceOffset(offset: Int): Int {
        if (foldedSpans.isEmpty()) return offset.coerceIn(0, sourceLength)
        var cumulativeSourceRemoved = 0
        for (span in foldedSpans) {
            val bodyStart = span.start + 1
            val bodyEnd = span.end
            val displayPos = bodyStart - cumulativeSourceRemoved
            val afterGapStart = displayPos + foldGapWidth
            if (offset < displayPos) {
                return (offset + cumulativeSourceRemoved).coerceIn(0, sourceLength)
            }
            if (offset < afterGapStart) {
                // Inside the gap this returns the source bodyStart, not a display position; the
                // clamp is against sourceLength.
                return bodyStart.coerceIn(0, sourceLength)
            }
            cumulativeSourceRemoved += (bodyEnd - bodyStart) - foldGapWidth
        }
        return (offset + cumulativeSourceRemoved).coerceIn(0, sourceLength)
    }
}
