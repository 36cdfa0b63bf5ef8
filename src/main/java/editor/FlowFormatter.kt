package editor

/**
 * Re-indents flow source text by bracket depth.
 *
 * Only indentation, trailing spaces, runs of blank lines and the gaps at a
 * `} else {` seam are changed. The result is refused when the input has
 * errors or when the formatted text would no longer produce the same tokens
 * and comments.
 */
object FlowFormatter {

    fun format(text: String, caret: Int, config: EditorSettings): FormatResult {
        // The caret is clamped first so the substring calls below never go out of range.
        val c0 = caret.coerceIn(0, text.length)
        if (text.isEmpty()) return FormatResult(text, 0)

        // CRLF text is analyzed with `\n` line endings; the caret offset is
        // mapped into that text here and back again when rebuilding the file.
        val hasCrlf = "\r\n" in text
        val source = if (hasCrlf) text.replace("\r\n", "\n") else text
        val result = SyntaxParser.parse(source, lastKnownSettings = config)
        val c = if (hasCrlf) c0 - countCrlfBefore(text, c0) else c0

        val caretLineTarget = source.substring(0, c).count { it == '\n' }
        val formatted = formatLines(source, result, caretLineTarget)
        // An unchanged result keeps the original text and caret, so CRLF input is returned
        // untouched rather than rebuilt.
        if (formatted == source) return FormatResult(text, c0)

        // Refuse to format a flow that already has errors. Only checked once
        // formatting actually made a change.
        if (result.diagnostics.any { it.severity == RawSeverity.ERROR }) {
            return FormatResult(text, c0, "Not formatted: fix the flow's errors first")
        }
        val before = buildAnnotations(source, result)
        // The formatted text is parsed again so its token kinds and texts, plus trimmed comment
        // texts, can be compared in order with the original.
        val after = buildAnnotations(formatted, SyntaxParser.parse(formatted, lastKnownSettings = config))
        if (before != after) {
            return FormatResult(text, c0, "Not formatted: it would change how the flow runs")
        }

        val out = if (hasCrlf) formatted.replace("\n", "\r\n") else formatted
        // After the CRLF round trip the output can match the input exactly; the caret then stays
        // where it was.
        if (out == text) return FormatResult(text, c0)

        val aligned = LineAligner.alignCursor(source, formatted, c)
        // aligned is an offset into the LF text; each newline before it gains a '\r' in out, so
        // e.g. an offset of 10 past two newlines becomes 12.
        val shifted = if (hasCrlf) aligned + formatted.substring(0, aligned).count { it == '\n' } else aligned
        return FormatResult(out, shifted)
    }

    /** Annotation trail of a text for the semantic-identity guard. */
    private fun buildAnnotations(text: String, result: ParseResult): List<String> {
        // Only kind and text are kept, not offsets, so moved indentation and collapsed gaps
        // compare equal while any other change does not.
        val tokens = result.tokens.map { t -> "${t.kind}:${text.substring(t.start, t.end)}" }
        val comments = result.comments.map { "//" + text.substring(it.first, it.last + 1).trim() }
        return tokens + comments
    }

    private fun formatLines(text: String, result: ParseResult, targetLine: Int): String {
        val writer = LineWriter(text, result.tokens)
        var offset = 0
        text.split('\n').forEachIndexed { index, line ->
            writer.addLine(line, offset, isTarget = index == targetLine)
            offset += line.length + 1
        }
        return writer.build()
    }

    private fun countCrlfBefore(text: String, end: Int): Int =
        (0 until end).count { i -> text[i] == '\r' && text.getOrNull(i + 1) == '\n' }

    /** Re-indents lines one at a time, tracking bracket depth through the token stream. */
    private class LineWriter(
        private val source: String,
        private val tokens: List<Token>
    ) {
        private val lines = mutableListOf<String>()
        private var blankRun = 0
        private var tokenIndex = 0
        private var offset = 0
        private var indentAnchor: Int? = null
        private var pendingBlank: Int? = null

        fun addLine(line: String, start: Int, isTarget: Boolean) {
            val content = line.trimStart(' ', '\t')
            val contentStart = start + line.length - content.length
            // A line starting inside a block comment is kept byte for byte, and it also ends any
            // blank-line run and any pending caret line.
            if (insideBlockComment(start)) {
                // Preserve multi-line block-comment interiors verbatim.
                lines.add(line)
                blankRun = 0
                pendingBlank = null
                return
            }
            // Consumes every token before this line's content to get the bracket depth at its
            // start; depth is clamped at zero so stray closers cannot produce a negative indent.
            while (tokenIndex < tokens.size && tokens[tokenIndex].start < contentStart) {
                offset = (offset + indentDelta(tokens[tokenIndex])).coerceAtLeast(0)
                tokenIndex++
            }
            if (content.isBlank()) {
                addBlankLine(isTarget)
                return
            }
            blankRun = 0

            val first = tokens.getOrNull(tokenIndex)?.takeIf { it.start == contentStart }
            val firstDelta = first?.let { indentDelta(it) } ?: 0
            val closesFirst = firstDelta < 0
            // A line that opens with a closer sits one level shallower, e.g. a `}` at depth 2 is
            // indented at depth 1.
            val base = offset - if (closesFirst) 1 else 0
            // When the line ends inside a block comment its trailing spaces belong to the comment
            // and are kept.
            val trimmed = if (insideBlockComment(start + line.length)) content
            else content.trimEnd()
            val body = collapseGaps(trimmed, contentStart)
            // Comment-only lines take their extra indent from the comment
            // rule; every other line from the anchor state.
            val extra = if (first == null && content.startsWith("//")) {
                indentFor(base)
            } else {
                resolveAnchor(first?.kind == TokenKind.COLON, base, closesFirst)
            }
            val indent = (base + extra).coerceAtLeast(0)
            // A blank line holding the caret gets the indent of the line
            // that follows it (one level more if that line closes a block).
            pendingBlank?.let { lines[it] = indentUnit.repeat(indent + if (closesFirst) 1 else 0) }
            pendingBlank = null
            lines.add(indentUnit.repeat(indent) + body)
        }

        private fun addBlankLine(isTarget: Boolean) {
            if (lines.isNotEmpty()) {
                // Leading blank lines are dropped, and any run beyond two blanks is cut to two.
                blankRun++
                if (blankRun <= 2) lines.add("")          // collapse blank-line runs
            }
            // Only the last kept blank line can hold the caret; a dropped third blank leaves the
            // earlier one marked.
            if (isTarget && lines.lastOrNull()?.isEmpty() == true) {
                pendingBlank = lines.lastIndex
            }
        }

        /**
         * Extra indent for a code line at depth [position]: a line starting
         * with `:` sets the anchor to its depth. While an anchor is set,
         * lines get one extra level; a line at or above anchor depth drops
         * the anchor, unless it closes a block exactly at anchor depth.
         */
        private fun resolveAnchor(
            isColon: Boolean, position: Int, isCloser: Boolean
        ): Int {
            if (isColon) indentAnchor = position
            val anchor = indentAnchor ?: return 0
            // A `}` closing exactly at anchor depth keeps the anchor and its extra level, so the
            // closer lines up with the block it ends.
            if (!isColon && position <= anchor && !(isCloser && position == anchor)) {
                indentAnchor = null
                return 0
            }
            return 1
        }

        /**
         * Extra indent for a `//` comment line at depth [position]: one level
         * while an anchor is set and the line is at least at anchor depth;
         * with no anchor, one level when the next token after any newlines
         * is a `:`.
         */
        private fun indentFor(position: Int): Int {
            val anchor = indentAnchor
            return if (anchor != null) {
                if (position >= anchor) 1 else 0
            } else if (nextIsNewlineToken()) 1 else 0
        }

        /** Token-stream pre-query: `:` token right after the line's newline. */
        private fun nextIsNewlineToken(): Boolean {
            var k = tokenIndex
            // Newline tokens are skipped so a comment directly above a `:` line is indented as
            // that line will be.
            while (k < tokens.size && tokens[k].kind == TokenKind.NEWLINE) k++
            return tokens.getOrNull(k)?.kind == TokenKind.COLON
        }

        /** True when [position] sits strictly inside a multi-line block comment. */
        private fun insideBlockComment(position: Int): Boolean =
            tokens.any { token ->
                token.kind == TokenKind.BLOCK_COMMENT &&
                    token.start < position && token.end > position
            }

        /**
         * Collapses the gap between `}` and `else`, and between `else` and
         * `{`, to a single space. All other spacing is left as it is.
         */
        private fun collapseGaps(text: String, start: Int): String {
            val end = start + text.length
            val toks = mutableListOf<Token>()
            var k = tokenIndex
            while (k < tokens.size && tokens[k].start < end) {
                val tk = tokens[k]
                // Tokens that run past this line, such as a block comment opening here, are left
                // out so no gap reaches beyond the text.
                if (tk.end <= end && tk.kind != TokenKind.NEWLINE) toks.add(tk)
                k++
            }
            // Only the `} else {` seam is normalized; every other adjacent
            // pair keeps its gap exactly.
            fun isElse(t: Token) =
                t.kind == TokenKind.IDENTIFIER && source.substring(t.start, t.end) == "else"
            fun shouldCollapse(a: Token, b: Token) =
                (a.kind == TokenKind.RBRACE && isElse(b)) ||
                    (isElse(a) && b.kind == TokenKind.LBRACE)
            // Only gaps made purely of spaces are replaced; gaps containing
            // tabs are kept verbatim.
            val gaps = toks.zipWithNext().filter { (a, b) ->
                shouldCollapse(a, b) &&
                    source.substring(a.end, b.start).all { it == ' ' }
            }
            if (gaps.isEmpty()) return text
            val sb = StringBuilder(text)
            // Gaps are replaced from last to first so earlier offsets relative to start stay valid
            // while the text shrinks.
            for ((a, b) in gaps.asReversed()) {
                sb.replace(a.end - start, b.start - start, " ")
            }
            return sb.toString()
        }

        private fun indentDelta(token: Token): Int = when (token.kind) {
            TokenKind.LPAREN, TokenKind.LBRACE, TokenKind.LBRACKET -> 1
            TokenKind.RPAREN, TokenKind.RBRACE, TokenKind.RBRACKET -> -1
            else -> 0
        }

        fun build(): String {
            // Trailing blank lines, including a caret's pending blank line, are removed, and a
            // non-empty result always ends in exactly one newline.
            while (lines.isNotEmpty() && lines.last().isBlank()) {
                lines.removeAt(lines.lastIndex)
            }
            return if (lines.isEmpty()) "" else lines.joinToString("\n") + "\n"
        }
    }
}
