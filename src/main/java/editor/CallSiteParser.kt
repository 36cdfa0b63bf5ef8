package editor

/** Finds the dsl call the cursor sits inside, from the open-token scan. */
object CallSiteParser {
    /**
     * A dedented closing bracket may sit at or left of the call's column without ending the call.
     */
    private val SPECIAL_TYPES =
        setOf(TokenKind.RPAREN, TokenKind.RBRACKET, TokenKind.RBRACE)

    fun parseCallSite(text: String, tokens: List<Token>, at: Int): DsCallSite? {
        val open = findCallStart(tokens) ?: return null
        val name = tokens.getOrNull(open - 1) ?: return null
        if (name.kind != TokenKind.IDENTIFIER) return null
        if (isAtStatementBoundary(text, tokens, open, at)) return null
        val modifier = tokens.getOrNull(open - 2)?.kind == TokenKind.DOT
        val (argIndex, used) = collectArgs(tokens, open)
        // valueOf: identifier =  name(  ... and the = is NOT part of val x =.
        val eq = tokens.getOrNull(open - 3)
        // In `perms = args(`, token open-3 is perms and open-2 the `=`, so valueOf is perms; `val
        // perms = args(` gives null.
        val valueOf = if (eq != null &&
            tokens.getOrNull(open - 2)?.kind == TokenKind.EQUALS &&
            tokens.getOrNull(open - 4)?.text != "val"
        ) eq.text else null
        return DsCallSite(
            name = name.text,
            modifier = modifier,
            root = resolveName(tokens, open - 1),
            argIndex = argIndex,
            args = used,
            nameStart = name.start,
            valueOf = valueOf,
        )
    }

    /**
     * Walks a dotted chain back to its leftmost name, stepping over
     * () groups; null when the chain starts with anything else.
     */
    fun resolveName(tokens: List<Token>, from: Int): String? {
        var i = from
        while (i >= 0) {
            val t = tokens[i]
            when (t.kind) {
                // A dotted name steps over its dot: in `launchApp().permissions(` it moves from
                // permissions to `)`, which jumps to launchApp.
                TokenKind.IDENTIFIER ->
                    if (tokens.getOrNull(i - 1)?.kind == TokenKind.DOT) i -= 2
                    else return t.text
                // An unmatched `)`, or a `(` at index 0, leaves i at -1, so the walk ends with
                // null.
                TokenKind.RPAREN -> i = findMatchingOpen(tokens, i) - 1
                else -> return null
            }
        }
        return null
    }

    /** The innermost unclosed ( scanning back from the end, or null. */
    private fun findCallStart(tokens: List<Token>): Int? {
        // Pending `)` and `]` share one stack, and any opener pops whatever closer is on top.
        val square = ArrayDeque<Int>()
        for (i in tokens.indices.reversed()) {
            when (tokens[i].kind) {
                TokenKind.RPAREN, TokenKind.RBRACKET -> square.addLast(i)
                // An unclosed [ means the cursor is not in a call's arguments.
                TokenKind.LBRACKET ->
                    if (square.isEmpty()) return null else square.removeLast()
                TokenKind.LPAREN ->
                    if (square.isEmpty()) return i else square.removeLast()
                // A brace outside any group ends the search.
                TokenKind.LBRACE, TokenKind.RBRACE ->
                    if (square.isEmpty()) return null
                else -> {}
            }
        }
        return null
    }

    private fun findMatchingOpen(tokens: List<Token>, i: Int): Int {
        var depth = 0
        for (j in i downTo 0) {
            when (tokens[j].kind) {
                TokenKind.RPAREN -> depth++
                TokenKind.LPAREN -> if (--depth == 0) return j
                else -> {}
            }
        }
        return 0
    }

    private fun collectArgs(tokens: List<Token>, open: Int): Pair<Int, Set<String>> {
        var depth = 0
        val top = ArrayList<Int>()
        for (i in open + 1 until tokens.size) {
            val k = tokens[i].kind
            when (k) {
                // Braces need no count here, since findCallStart returns null on any brace outside
                // a group after the open paren.
                TokenKind.LPAREN, TokenKind.LBRACKET -> depth++
                TokenKind.RPAREN, TokenKind.RBRACKET -> depth--
                else -> if (depth == 0) top += i
            }
        }
        // In `f(a = 1, b = [x, y], ` the bracketed comma is nested, so argIndex is 2 and used is
        // {a, b}.
        val index = top.count { tokens[it].kind == TokenKind.COMMA }
        val used = buildSet {
            top.forEach { i ->
                if (tokens[i].kind == TokenKind.EQUALS)
                    tokens.getOrNull(i - 1)?.text?.let(::add)
            }
        }
        return index to used
    }

    /**
     * True when the call has ended as a statement: a later line starts at
     * or left of the call line's first column (closing brackets aside), or
     * the cursor sits on a line after the last token at or left of that column.
     */
    private fun isAtStatementBoundary(
        text: String, tokens: List<Token>, open: Int, at: Int,
    ): Boolean {
        val callLine = tokens[open].line
        val callColumn = tokens.first { it.line == callLine }.column
        val siblings = (open + 1 until tokens.size)
            .filter { tokens[it].line != tokens[it - 1].line }
            .map { tokens[it] }
        if (siblings.any { it.column <= callColumn && it.kind !in SPECIAL_TYPES })
            return true
        // Line and column of the cursor's line, taken from the raw text.
        val boundaryStart = text.lastIndexOf('\n', at - 1) + 1
        val boundaryLine = 1 +
            text.substring(0, boundaryStart).count { it == '\n' }
        val first = text.substring(boundaryStart, at).indexOfFirst { !it.isWhitespace() }
        // With only whitespace before the cursor, its own column counts: after two spaces it is 3,
        // counted from 1.
        val boundaryColumn = if (first < 0) at - boundaryStart + 1 else first + 1
        return boundaryLine > (tokens.lastOrNull()?.line ?: callLine) &&
            boundaryColumn <= callColumn
    }
}
