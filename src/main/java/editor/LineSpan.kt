package editor

/**
 * A multi-line bracket pair: the char offsets of the opener and the closer, and their 0-based lines.
 */
data class LineSpan(
    val start: Int,
    val end: Int,
    val startLine: Int,
    val endLine: Int,
)
