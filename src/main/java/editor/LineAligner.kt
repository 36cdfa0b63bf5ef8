package editor

object LineAligner {

    fun alignCursor(text: String, other: String, offset: Int): Int {
        val pos = offset.coerceIn(0, text.length)
        // For pos 0, lastIndexOf(-1) returns -1, so lineStart is 0.
        val lineStart = text.lastIndexOf('\n', pos - 1) + 1
        val line = text.substring(0, lineStart).count { it == '\n' }

        val textLines = text.split('\n')
        val otherLines = other.split('\n')
        // Lines are matched by their rank among non-blank lines, so differing blank-line layouts
        // still pair up.
        val targetLine = findAlignedLine(textLines, otherLines, line)

        // offset of the target line in the other text
        val lineStartOther = otherLines.take(targetLine).fold(0) { acc, l -> acc + l.length + 1 }
        val textLine = textLines[line]
        val targetLineText = otherLines[targetLine]
        return if (textLine.isBlank()) {
            // blank line: put the cursor at the end of the target line
            lineStartOther + targetLineText.length
        } else {
            val col = pos - lineStart
            lineStartOther + alignColumn(textLine, targetLineText, col)
        }
    }

    private fun findAlignedLine(
        textLines: List<String>,
        otherLines: List<String>,
        textLine: Int,
    ): Int {
        // Indices of the non-blank lines in the other text
        val nonBlankLinesOther = otherLines.indices.filter { otherLines[it].isNotBlank() }
        if (nonBlankLinesOther.isEmpty()) return 0

        // Count non-blank lines before our current line (in text A)
        val nonBlankBefore = (0 until textLine).count { textLines[it].isNotBlank() }

        // On a non-blank line, take the non-blank line of the other text with the same rank
        if (textLines[textLine].isNotBlank()) {
            // When the other text has fewer non-blank lines, this clamps to its last one.
            return nonBlankLinesOther[nonBlankBefore.coerceAtMost(nonBlankLinesOther.lastIndex)]
        }

        // For blank lines: find the non-blank lines that bracket our position,
        // then find the matching region in the other text

        // No non-blank line before us: stay at the top
        if (nonBlankBefore == 0) return 0

        // Where does the preceding non-blank line land in the other text?
        val precedingOtherIdx = nonBlankLinesOther[(nonBlankBefore - 1).coerceAtMost(nonBlankLinesOther.lastIndex)]

        // How many blank lines precede our position (between preceding non-blank and us)?
        var blanksBefore = 0
        // Counts the blank lines just above this one; for example, on the second blank after a
        // code line blanksBefore is 1.
        for (i in textLine - 1 downTo 0) {
            if (textLines[i].isBlank()) blanksBefore++ else break
        }

        // Blank lines that follow it in the other text
        val blanksAvailable = (precedingOtherIdx + 1 until otherLines.size)
            .takeWhile { otherLines[it].isBlank() }
            .size

        // Move down by as many blank lines as precede us, staying within that blank run
        val offset = blanksBefore.coerceAtMost((blanksAvailable - 1).coerceAtLeast(0))
        // The clamp covers a match on the last line, where +1 would go past the end.
        return (precedingOtherIdx + 1 + offset).coerceAtMost(otherLines.lastIndex)
    }

    private fun alignColumn(text: String, other: String, offset: Int): Int {
        val textIndent = text.length - text.trimStart().length
        val otherIndent = other.length - other.trimStart().length

        // within the indent: go to the other line's indent
        if (offset <= textIndent) return otherIndent

        // after the indent: align by the number of non-whitespace characters
        // that precede the cursor in the text line
        val bodyBefore = text.substring(0, offset.coerceAtMost(text.length))
            .count { !it.isWhitespace() }

        // skip past the same number of non-whitespace chars in the other text
        var gPos = 0
        var charsSeen = 0
        while (gPos < other.length && charsSeen < bodyBefore) {
            if (!other[gPos].isWhitespace()) charsSeen++
            gPos++
        }
        // if the cursor is right before a non-whitespace char, skip whitespace
        // in the other line so it lands right before the matching char
        if (offset < text.length && !text[offset].isWhitespace()) {
            while (gPos < other.length && other[gPos].isWhitespace()) gPos++
        }
        return gPos
    }
}
