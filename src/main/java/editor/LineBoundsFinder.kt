/*
 * Widens a caret or selection to whole lines, returning the block's start and end offsets and the
 * newline counts before its start and up to its end.
 */
package editor

object LineBoundsFinder {

    fun findLineBounds(text: String, start: Int, end: Int): LineBlock {
        val lo = minOf(start, end)
        val hi = maxOf(start, end)
        // When lo is 0 the backward search finds nothing, so lineStart becomes 0.
        val lineStart = text.lastIndexOf('\n', lo - 1) + 1
        // Trailing newline at the block end is not part of the block.
        val hiTrim = if (hi > lo && hi > 0 && text[hi - 1] == '\n') hi - 1 else hi
        val nl = text.indexOf('\n', hiTrim)
        val lineEnd = if (nl < 0) text.length else nl
        var beforeLines = 0
        for (c in text.substring(0, lineStart)) if (c == '\n') beforeLines++
        var upToEnd = 0
        for (c in text.substring(0, lineEnd)) if (c == '\n') upToEnd++
        return LineBlock(lineStart, lineEnd, beforeLines, upToEnd)
    }

}
