/*
 * Finds the next larger selection around a start..end span. collectRanges rebuilds the candidates
 * on every call from the word at the span, single tokens and string contents, the supplied ranges,
 * bracket groups, statement runs, the trimmed surrounding line and the whole text. findSmallest
 * keeps the candidates that enclose the span, are strictly longer and have no endpoint inside a
 * fold span, and returns the shortest of them.
 */
package editor

class ActiveRangeFinder(
    private val text: String,
    private val tokens: List<Token>,
    private val ranges: List<IntRange>,
    foldRanges: List<LineSpan>,
) {
    /**
     * Each fold span becomes start + 1..end, so a candidate may end exactly at a fold's start
     * offset but not after it; for a span 10..20, an endpoint of 10 passes while 11 or 20 is
     * rejected.
     */
    private val lineRanges = foldRanges.map { it.start + 1..it.end }
    /**
     * Equal-length candidates resolve to the first one collected, so the order in collectRanges
     * settles ties; a candidate equal to the span itself, such as 5..8 for start 5 and end 8, is
     * never returned.
     */
    fun findSmallest(start: Int, end: Int): SelectionStep? {
        return collectRanges(start, end)
            .filter { it.isOutsideRanges() && it.start <= start && it.end >= end && it.length > end - start }
            .minByOrNull { it.length }
    }

    private val SelectionStep.length get() = end - start

    private fun SelectionStep.isOutsideRanges(): Boolean {
        if (start >= end || start < 0 || end > text.length) return false
        return lineRanges.none { start in it || end in it }
    }

    private fun collectRanges(start: Int, end: Int): List<SelectionStep> {
        val result = mutableListOf<SelectionStep>()
        wordRangeAt(start, end)?.let { result.add(it) }
        tokens.forEach { result += rangesFor(it) }
        ranges.forEach { result.add(SelectionStep(it.first, it.last + 1)) }
        val groups = BlockAnalyzer.matchPairs(tokens)
        groups.forEach { addGroupRanges(result, it) }
        result.addAll(collectSeparatorRanges(tokens))
        // Statement runs inside braces are added here because the call above only splits where no
        // bracket is open.
        groups.filter { it.start.kind == TokenKind.LBRACE }.forEach {
            result.addAll(collectSeparatorRanges(it.innerTokens))
        }
        trimmedLineRange(start, end)?.let { result.add(it) }
        // The whole text is the last resort, so null comes back only when the span already covers
        // it or one of its endpoints falls inside a fold span.
        result.add(SelectionStep(0, text.length))
        return result
    }

    private fun wordRangeAt(start: Int, end: Int): SelectionStep? {
        var left = start
        var right = end
        // Grows outward over letters, digits and underscores; in "foo_bar baz" with start and end
        // 2 this gives 0..7.
        while (left > 0 && text[left - 1].isWordChar()) left--
        while (right < text.length && text[right].isWordChar()) right++
        if (left < right && left.isEscaped()) left++
        return SelectionStep(left, right).takeIf { left < right && (left..<right).all { text[it].isWordChar() } }
    }

    private fun Int.isEscaped() = text.getOrNull(this - 1) == '\\' && isInRawString()

    private fun Char.isWordChar() = isLetterOrDigit() || this == '_'

    private fun Int.isInRawString() =
        tokens.any { it.kind == TokenKind.STRING && this < it.end && it.start <= this && !text.startsWith("\"\"\"", it.start) }

    private fun rangesFor(token: Token) = when (token.kind) {
        TokenKind.STRING -> stringRanges(token)
        TokenKind.BLOCK_COMMENT, TokenKind.NUMBER, TokenKind.IDENTIFIER, TokenKind.VARIABLE ->
            listOf(SelectionStep(token.start, token.end))

        else -> emptyList()
    }

    private fun stringRanges(token: Token): List<SelectionStep> {
        // The closing delimiter is left out only when the token can hold both delimiters and
        // actually ends with one.
        val delim = if (text.startsWith("\"\"\"", token.start)) "\"\"\"" else "\""
        val start = token.start + delim.length
        // The closing delimiter only counts when it is not escaped by an odd number of backslashes
        val end = if (token.end - token.start >= 2 * delim.length && text.startsWith(delim, token.end - delim.length) &&
            (delim == "\"\"\"" || generateSequence(0) { it + 1 }.takeWhile { text.getOrNull(token.end - delim.length - 1 - it) == '\\' }.count() % 2 == 0)
        ) token.end - delim.length else token.end
        if (end < start) return listOf(SelectionStep(token.start, token.end))
        val inner = text.substring(start, end)
        // Pattern matches are shifted back to text offsets, then the contents without delimiters
        // and the whole token are added.
        return (variablePattern.findAll(inner) + profileRefPattern.findAll(inner))
            .map { it.toRange(start) }
            .toList() + 
            listOf(SelectionStep(start, end), SelectionStep(token.start, token.end))
    }

    private val TextSpan.innerTokens get() = tokens.subList(startOffset + 1, endOffset)

    private val List<Token>.span get() = SelectionStep(first().start, last().end)

    private fun addGroupRanges(result: MutableList<SelectionStep>, group: TextSpan) {
        val inner = group.innerTokens
        if (inner.isNotEmpty()) {
            result.add(inner.span)
        }
        if (group.start.kind != TokenKind.LBRACE) {
            result.addAll(splitSegments(inner))
        }
        // An LPAREN group preceded on the same line by an identifier in KEYWORDS starts its outer
        // range at that word, so if (x) yields a range from if to the closing parenthesis.
        val keyword = tokens.getOrNull(group.startOffset - 1)
            ?.takeIf { group.start.kind == TokenKind.LPAREN && it.kind == TokenKind.IDENTIFIER && it.text in KEYWORDS && it.line == group.start.line }
        result.add(SelectionStep(keyword?.start ?: group.start.start, group.end.end))
    }

    /**
     * Splits at semicolons outside nested brackets: inner tokens a ; b ( c ; d ) ; e give a, b(c;
     * d) and e, and empty pieces are dropped.
     */
    private fun splitSegments(group: List<Token>): List<SelectionStep> {
        val segments = mutableListOf<List<Token>>()
        var depth = 0
        var segmentStart = 0
        for ((i, t) in group.withIndex()) {
            when {
                t.kind in openKinds -> depth++
                t.kind in closeKinds -> depth--
                t.kind == TokenKind.SEMICOLON && depth == 0 -> {
                    segments.add(group.subList(segmentStart, i))
                    segmentStart = i + 1
                }
            }
        }
        segments.add(group.subList(segmentStart, group.size))
        return segments.filter { it.isNotEmpty() }.map { it.span }
    }

    // Collects top-level statement ranges, split at separators outside of any bracket nesting
    private fun collectSeparatorRanges(list: List<Token>): List<SelectionStep> {
        val result = mutableListOf<SelectionStep>()
        var segmentStart = 0
        val stack = ArrayDeque<TokenKind>()
        list.forEachIndexed { i, t ->
            if (t.kind in openKinds) stack.addLast(t.kind)
            // Pops only when the token closes the innermost open bracket; a mismatched closer
            // leaves the stack unchanged.
            if (stack.lastOrNull()?.let { pairedKinds[it] } == t.kind) stack.removeLast()
            if (stack.isEmpty() && isSeparatorBetween(t, list.getOrNull(i + 1))) {
                result.add(SelectionStep(list[segmentStart].start, t.end))
                segmentStart = i + 1
            }
        }
        return result
    }

    private fun isSeparatorBetween(token: Token, next: Token?): Boolean {
        next ?: return true
        val gap = text.substring(token.end, next.start)
        if (gap.substringBefore("//").contains(';')) return true
        val tokenNewlines = text.substring(token.start, token.end).count { it == '\n' }
        // tokenNewlines makes a multi-line token count from its last line; a following semicolon
        // or else, as in } followed by else on the next line, keeps the run going.
        return next.line > token.line + tokenNewlines && !next.isTerminator()
    }

    private fun Token.isTerminator() = kind == TokenKind.SEMICOLON || (kind == TokenKind.IDENTIFIER && text == "else")

    private fun trimmedLineRange(start: Int, end: Int): SelectionStep? {
        var left = text.lastIndexOf('\n', start - 1) + 1
        var right = text.indexOf('\n', end).let { if (it < 0) text.length else it }
        while (left < right && text[left].isWhitespace()) left++
        while (right > left && text[right - 1].isWhitespace()) right--
        val lineTokens = tokens.filter { it.start < right && it.end > left }
        // The line is rejected when a token crosses its trimmed edges, when it ends in a semicolon
        // token or when its brackets don't pair up.
        return SelectionStep(left, right).takeIf {
            lineTokens.none { it.start < left || it.end > right } &&
            lineTokens.lastOrNull()?.kind != TokenKind.SEMICOLON &&
            lineTokens.isBalanced()
        }
    }

    private fun List<Token>.isBalanced(): Boolean {
        val stack = ArrayDeque<TokenKind>()
        return all { t ->
            if (t.kind in openKinds) stack.addLast(t.kind)
            // A closer with nothing open, or one closing the wrong kind, fails at once; openers
            // left on the stack fail too.
            if (t.kind in closeKinds) pairedKinds[stack.removeLastOrNull() ?: return false] == t.kind else true
        } && stack.isEmpty()
    }

    companion object {
        private val openKinds = setOf(TokenKind.LPAREN, TokenKind.LBRACKET, TokenKind.LBRACE)
        private val closeKinds = setOf(TokenKind.RPAREN, TokenKind.RBRACKET, TokenKind.RBRACE)
        private val pairedKinds = mapOf(
            TokenKind.LPAREN to TokenKind.RPAREN,
            TokenKind.LBRACKET to TokenKind.RBRACKET,
            TokenKind.LBRACE to TokenKind.RBRACE,
        )
        private fun MatchResult.toRange(offset: Int) = SelectionStep(offset + range.first, offset + range.last + 1)
    }
}
