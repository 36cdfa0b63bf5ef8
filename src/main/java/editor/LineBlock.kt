package editor

/**
 * Whole lines of text: [start] and [end] are char offsets (end before the last line's `\n`),
 * [startLine] and [endLine] 0-based line indices.
 */
data class LineBlock(val start: Int, val end: Int, val startLine: Int, val endLine: Int)
