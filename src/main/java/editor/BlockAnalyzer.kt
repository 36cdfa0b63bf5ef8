/*
 * Derives editor structure from a token list through two independent scans. One pairs bracket
 * openers with closers using a stack of token indices, and it feeds both the pair list and the
 * multi-line folding ranges. The other treats the first token of each new line outside parentheses
 * and square brackets as a step and records its brace depth, which feeds the top-level step lines
 * and the outline entries. Every reported line is one less than the token's line value.
 */
package editor

/**
 * Computes folding ranges, matching bracket pairs, outline entries and step indices
 * from a lexed token stream.
 */
object BlockAnalyzer {

    /** TL keys that are not pipeline steps. */
    private val reservedKeys = setOf("meta", "onError", "onComplete")

    /**
     * Pairs a step's first token with the number of braces that were open before it.
     */
    private class IndexedStep(val step: Token, val depth: Int)

    /**
     * Keyed by opener: the keys decide which tokens are pushed, and the values check that a closer
     * fits the opener on top of the stack.
     */
    private val closingPairs = mapOf(
        TokenKind.LBRACE to TokenKind.RBRACE,
        TokenKind.LPAREN to TokenKind.RPAREN,
        TokenKind.LBRACKET to TokenKind.RBRACKET,
    )

    fun topLevelStepIndices(tokens: List<Token>): Set<Int> =
        stepsWithDepth(tokens).filter { it.depth == 0 && it.step.text !in reservedKeys }
            .mapTo(mutableSetOf()) { it.step.line - 1 }

    /** Multi-line bracket ranges, sorted by start offset. */
    fun matchedRanges(tokens: List<Token>): List<LineSpan> =
        matchPairs(tokens)
            .filter { it.start.line != it.end.line }
            .map {
                LineSpan(
                    start = it.start.start,
                    end = it.end.start,
                    startLine = it.start.line - 1,
                    endLine = it.end.line - 1,
                )
            }
            .sortedBy { it.start }

    /**
     * Openers are pushed as token indices and closers try to pop through match, so an unclosed
     * opener produces no span.
     */
    fun matchPairs(tokens: List<Token>): List<TextSpan> {
        val pairs = mutableListOf<TextSpan>()
        val stack = ArrayDeque<Int>()
        tokens.forEachIndexed { index, token ->
            when (token.kind) {
                in closingPairs.keys -> stack.addLast(index)
                TokenKind.RBRACE, TokenKind.RPAREN, TokenKind.RBRACKET -> match(tokens, pairs, stack, index)
                else -> Unit
            }
        }
        return pairs
    }

    /** Outline entries for identifier steps, with a short detail taken from the following value or string argument. */
    fun namedValues(tokens: List<Token>): List<DsOutlineEntry> =
        stepsWithDepth(tokens)
            .filter { it.step.kind == TokenKind.IDENTIFIER }
            .map { entry ->
                val stepIndex = tokens.indexOf(entry.step)
                val next = tokens.getOrNull(stepIndex + 1)
                val detail = when {
                    entry.step.text == "val" && next?.kind == TokenKind.IDENTIFIER -> next.text
                    // For a call like step("long label"), the first argument is unquoted and cut
                    // to 32 characters, and a first argument that is not a string gives no detail.
                    next?.kind == TokenKind.LPAREN -> tokens.getOrNull(stepIndex + 2)
                        ?.takeIf { it.kind == TokenKind.STRING }
                        ?.text
                        ?.let { LineIndexer.unquote(it) }
                        ?.take(32)
                    else -> null
                }
                DsOutlineEntry(
                    key = entry.step.text,
                    detail = detail,
                    depth = entry.depth,
                    line = entry.step.line - 1,
                )
            }

    private fun match(
        tokens: List<Token>,
        pairs: MutableList<TextSpan>,
        stack: ArrayDeque<Int>,
        closeIndex: Int,
    ) {
        // A closer with an empty stack is dropped, and so is a closer of the wrong kind, which
        // also leaves the opener waiting for its own match.
        val openIndex = stack.lastOrNull() ?: return
        if (closingPairs[tokens[openIndex].kind] != tokens[closeIndex].kind) return
        stack.removeLast()
        pairs.add(TextSpan(tokens[openIndex], openIndex, tokens[closeIndex], closeIndex))
    }

    private fun stepsWithDepth(tokens: List<Token>): List<IndexedStep> {
        val result = mutableListOf<IndexedStep>()
        var curlyDepth = 0
        var nested = 0
        var lastLine = 0
        for (token in tokens) {
            // Only the first token on a line can start a step, and the check runs before that
            // token changes any depth, so a line ending in { is recorded at its outer depth.
            val isNewStatementLine = token.line != lastLine
            lastLine = token.line
            if (isNewStatementLine && nested == 0 && isStepRelevant(token)) {
                result.add(IndexedStep(token, curlyDepth))
            }
            // Depths are clamped at zero, so stray closers never give later steps a negative
            // depth.
            when (token.kind) {
                TokenKind.LBRACE -> curlyDepth++
                TokenKind.RBRACE -> curlyDepth = (curlyDepth - 1).coerceAtLeast(0)
                TokenKind.LPAREN, TokenKind.LBRACKET -> nested++
                TokenKind.RPAREN, TokenKind.RBRACKET -> nested = (nested - 1).coerceAtLeast(0)
                else -> Unit
            }
        }
        return result
    }

    private fun isStepRelevant(token: Token): Boolean =
        token.kind != TokenKind.NEWLINE && token.kind != TokenKind.RBRACE
}
