package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog
import ge.devtool.app.e2e.engine.ds.DsCommandDoc

/**
 * Lexes a DS flow and reports its syntax errors, unknown or renamed commands and unknown options.
 *
 * Keywords, true and false are [TokenKind.IDENTIFIER]s; whitespace and line breaks give no token;
 * `//` comments are listed in [ParseResult.comments] only, block comments both there and as tokens.
 */
object SyntaxParser {

    /**
     * Lazy, so the catalog is first read by the first parse.
     */
    private val commandDocs: Map<String, DsCommandDoc> by lazy { DsCatalog.commands.associateBy { it.name } }

    private val renamed: Map<String, String> by lazy { DsCatalog.renamedNames() }

    /**
     * Maps each closer to the opener it must match.
     */
    private val openers = mapOf(
        TokenKind.RPAREN to TokenKind.LPAREN,
        TokenKind.RBRACKET to TokenKind.LBRACKET,
        TokenKind.RBRACE to TokenKind.LBRACE,
    )

    /**
     * Keyed by opener, so its keys also mark which tokens push onto the bracket stack.
     */
    private val closerText = mapOf(TokenKind.LPAREN to ")", TokenKind.LBRACKET to "]", TokenKind.LBRACE to "}")

    /** After these a line break continues the statement, so the next line starts no new one. */
    private val continuing = setOf(TokenKind.OPERATOR, TokenKind.EQUALS, TokenKind.COMMA, TokenKind.DOT, TokenKind.COLON)

    /**
     * A null [lastKnownSettings] means only the source's own declarations count as known names.
     */
    fun parse(source: String, lastKnownSettings: EditorSettings? = null): ParseResult {
        val lexer = Lexer(source).apply { run() }
        val diagnostics = lexer.diagnostics
        checkStatements(source, lexer.tokens, lastKnownSettings, diagnostics)
        // Lexer and statement diagnostics are merged and ordered by start offset.
        return ParseResult(lexer.tokens, lexer.comments, diagnostics.sortedBy { it.start })
    }

    /**
     * Pairs the brackets and checks each statement head: the first name of a statement outside any
     * `(` or `[`, i.e. first on its line (unless the previous line ends in an operator, `=`, `,`,
     * `.` or `:`) or right after `{`, `}` or `;`.
     */
    private fun checkStatements(source: String, tokens: List<Token>, settings: EditorSettings?, out: MutableList<RawDiagnostic>) {
        // Names are collected from the whole source first, so a name declared further down still
        // counts.
        val known = declaredNames(tokens, settings)
        val stack = ArrayList<Token>()
        var prev: Token? = null
        for ((i, t) in tokens.withIndex()) {
            // Block comments never become prev, so they neither start nor end a statement.
            if (t.kind == TokenKind.BLOCK_COMMENT) continue
            // all() holds on an empty stack. Inside any ( or [ no name is a head.
            if (t.kind == TokenKind.IDENTIFIER && stack.all { it.kind == TokenKind.LBRACE } && isHead(source, prev, t)) {
                checkHead(tokens, i, known, out)
            }
            val opener = openers[t.kind]
            when {
                t.kind in closerText -> stack.add(t)
                opener == null -> {}
                stack.lastOrNull()?.kind == opener -> stack.removeAt(stack.lastIndex)
                // A stray closer leaves the stack unchanged.
                stack.isEmpty() -> out.add(error(t, "Unexpected `${t.text}`: nothing to close"))
                else -> {
                    out.add(error(t, "Expected `${closerText.getValue(stack.last().kind)}` but found `${t.text}`"))
                    // Recover at the matching opener further out, if there is one; otherwise the closer is ignored.
                    val k = stack.indexOfLast { it.kind == opener }
                    // Drops the matching opener and everything opened after it, and none of them
                    // is reported again. With `{ ( }`, only "Expected `)` but found `}`" is
                    // reported and both openers are cleared. With `( ]`, nothing matches, so `(`
                    // stays and is later reported as never closed.
                    if (k >= 0) stack.subList(k, stack.size).clear()
                }
            }
            prev = t
        }
        // Each remaining opener is reported at its own position.
        stack.forEach { out.add(error(it, "`${it.text}` is never closed")) }
    }

    /**
     * A newline between prev's end and t's start makes t a head. In "tap()\nback", `)` ends at 5,
     * the newline is at 5 and back starts at 6.
     */
    private fun isHead(source: String, prev: Token?, t: Token): Boolean =
        prev == null ||
            prev.kind == TokenKind.LBRACE || prev.kind == TokenKind.RBRACE || prev.kind == TokenKind.SEMICOLON ||
            (prev.kind !in continuing && source.lastIndexOf('\n', t.start - 1) >= prev.end)

    /** User functions and scopes from the settings; the source's `fun`s, `val`s, `name:` parameters and assigned `name =` variables. */
    private fun declaredNames(tokens: List<Token>, settings: EditorSettings?): Set<String> {
        val names = HashSet<String>()
        // Without settings, only the source's declarations are collected.
        settings?.functions()?.forEach { names.add(it.name) }
        settings?.scopeNames()?.let { names.addAll(it) }
        tokens.forEachIndexed { i, t ->
            if (t.kind != TokenKind.IDENTIFIER) return@forEachIndexed
            val before = tokens.getOrNull(i - 1)
            val after = tokens.getOrNull(i + 1)?.kind
            // `name =` right after ( or , is a named argument, not an assignment, so it declares
            // nothing.
            val assigned = after == TokenKind.EQUALS && before?.kind != TokenKind.LPAREN && before?.kind != TokenKind.COMMA
            // The token before is the keyword itself: `fun name` or `val name`.
            if (before?.kind == TokenKind.IDENTIFIER && (before.text == "fun" || before.text == "val") ||
                after == TokenKind.COLON || assigned
            ) names.add(t.text)
        }
        return names
    }

    private fun checkHead(tokens: List<Token>, i: Int, known: Set<String>, out: MutableList<RawDiagnostic>) {
        val t = tokens[i]
        val next = tokens.getOrNull(i + 1)
        val doc = commandDocs[t.text]
        when {
            // Options are checked only for a parenthesised call whose name is not also declared. A
            // command without parentheses is accepted unchecked.
            doc != null -> if (next?.kind == TokenKind.LPAREN && t.text !in known) checkOptions(tokens, i + 1, doc, out)
            t.text in KEYWORDS || t.text in known -> {}
            // Checked after keywords and declared names, so a declared name equal to an old
            // command name is not reported.
            t.text in renamed -> out.add(error(t, "`${t.text}` is now `${renamed.getValue(t.text)}`"))
            else -> out.add(error(t, "unknown command `${t.text}`"))
        }
    }

    /** Reports each `x =` argument of the call opened at [open] that names no option of [doc]. */
    private fun checkOptions(tokens: List<Token>, open: Int, doc: DsCommandDoc, out: MutableList<RawDiagnostic>) {
        // A placeholder option such as `<permission>` stands for any key.
        if (doc.options.any { it.name.startsWith("<") }) return
        // Common options are merged and deduplicated by name, so an overridden one like timeout is
        // listed once.
        val names = (doc.options + DsCatalog.commonOptions).map { it.name }.distinct()
        var depth = 0
        // An unclosed call is scanned to the end of the tokens.
        for (k in open + 1 until tokens.size) {
            val t = tokens[k]
            when (t.kind) {
                TokenKind.LPAREN, TokenKind.LBRACKET, TokenKind.LBRACE -> depth++
                TokenKind.RPAREN, TokenKind.RBRACKET, TokenKind.RBRACE -> if (depth-- == 0) return
                // Only a top-level `name =` directly after ( or , counts as an option. tokens[k -
                // 1] always exists since k > open.
                TokenKind.IDENTIFIER ->
                    if (depth == 0 && t.text !in names && tokens.getOrNull(k + 1)?.kind == TokenKind.EQUALS &&
                        tokens[k - 1].kind.let { it == TokenKind.LPAREN || it == TokenKind.COMMA }
                    ) out.add(error(t, "${doc.name} has no option '${t.text}'. Its options: ${names.joinToString(", ")}"))
                else -> {}
            }
        }
    }

    /**
     * The diagnostic spans exactly the token.
     */
    private fun error(t: Token, message: String) = RawDiagnostic(t.start, t.end, RawSeverity.ERROR, message)

    /** One pass over the source; [run] fills [tokens], [comments] and the unterminated-string [diagnostics]. */
    private class Lexer(private val s: String) {
        val tokens = ArrayList<Token>()
        val comments = ArrayList<IntRange>()
        val diagnostics = ArrayList<RawDiagnostic>()
        // Lines are 1-based like Token.line. lineStart is the offset of the current line's first
        // character, used for 1-based columns.
        private var line = 1
        private var lineStart = 0

        fun run() {
            var i = 0
            while (i < s.length) {
                val c = s[i]
                val next = s.getOrNull(i + 1)
                i = when {
                    c == '\n' -> { line++; lineStart = i + 1; i + 1 }
                    // Other whitespace, including '\r', is skipped without a token.
                    c.isWhitespace() -> i + 1
                    // The range stops before the newline, so the newline branch still counts that
                    // line.
                    c == '/' && next == '/' -> lineEnd(i).also { comments.add(i until it) }
                    c == '/' && next == '*' -> {
                        // An unclosed block comment runs to the end of the source, with no
                        // diagnostic.
                        val end = s.indexOf("*/", i + 2).let { if (it < 0) s.length else it + 2 }
                        comments.add(i until end)
                        emit(TokenKind.BLOCK_COMMENT, i, end)
                    }
                    // Tested before the single quote, so `"""` is not read as an empty string
                    // followed by a quote.
                    s.startsWith("\"\"\"", i) -> {
                        val close = s.indexOf("\"\"\"", i + 3)
                        // An unclosed triple-quoted string runs to the end of the source and is
                        // reported.
                        string(i, if (close < 0) s.length else close + 3, close >= 0)
                    }
                    c == '"' -> quoted(i)
                    // A lone @ falls through to punctuation and becomes AT.
                    c == '@' && next != null && next.isIdStart() ->
                        emit(TokenKind.ANNOTATION, i, annotationEnd(i + 1))
                    c == '$' && next == '{' ->
                        emit(TokenKind.VARIABLE, i, s.indexOf('}', i).takeIf { it in i until lineEnd(i) }?.plus(1) ?: lineEnd(i))
                    c == '$' && next != null && next.isIdStart() -> emit(TokenKind.VARIABLE, i, scan(i + 1) { it.isIdPart() })
                    // Identifiers never start with a digit, so a leading digit is always a number.
                    c in '0'..'9' -> emit(TokenKind.NUMBER, i, numberEnd(i))
                    c.isIdStart() -> emit(TokenKind.IDENTIFIER, i, scan(i) { it.isIdPart() })
                    else -> punctuation(i)
                }
            }
        }

        private fun emit(kind: TokenKind, start: Int, end: Int): Int {
            // The column is taken before newlines inside the token are counted: offset 12 on a
            // line starting at 10 is column 3.
            tokens.add(Token(kind, start, end, s.substring(start, end), line, start - lineStart + 1))
            // Multi-line tokens (block comments, triple-quoted strings) advance the line, so later
            // tokens get correct lines and columns.
            for (k in start until end) if (s[k] == '\n') { line++; lineStart = k + 1 }
            return end
        }

        private fun string(start: Int, end: Int, terminated: Boolean): Int {
            if (!terminated) diagnostics.add(RawDiagnostic(start, end, RawSeverity.ERROR, "Unterminated string"))
            return emit(TokenKind.STRING, start, end)
        }

        /** A `"` string: a backslash escapes the next character; an unclosed one ends at the line end. */
        private fun quoted(start: Int): Int {
            var j = start + 1
            // A backslash skips the next character unless it is a newline, so an escaped quote
            // stays inside and a trailing backslash cannot swallow the line break.
            while (j < s.length && s[j] != '"' && s[j] != '\n') j += if (s[j] == '\\' && s.getOrNull(j + 1).let { it != null && it != '\n' }) 2 else 1
            val terminated = j < s.length && s[j] == '"'
            // An unclosed string ends before the newline, or at the end of the source.
            return string(start, if (terminated) j + 1 else j, terminated)
        }

        /** `@name` with `.segment`s; a trailing `.` stays out, to become a DOT. */
        private fun annotationEnd(from: Int): Int {
            var j = scan(from) { it.isRefPart() }
            // "@profile.prod." ends after prod, and the last dot becomes a DOT. Segments may
            // contain '-'.
            while (s.getOrNull(j) == '.' && s.getOrNull(j + 1)?.isRefPart() == true) j = scan(j + 1) { it.isRefPart() }
            return j
        }

        /** `0x1F`, `12` or `1.5` (a dot counts only when a digit follows). */
        private fun numberEnd(start: Int): Int {
            // "0x1F" is one token. "0x" with no hex digit after it yields just "0", and x starts
            // an identifier.
            if (s[start] == '0' && s.getOrNull(start + 1)?.lowercaseChar() == 'x' && s.getOrNull(start + 2)?.isHex() == true) {
                return scan(start + 2) { it.isHex() }
            }
            val j = scan(start) { it in '0'..'9' }
            // "1.5" is one number, while "1." gives "1" followed by a DOT.
            return if (s.getOrNull(j) == '.' && s.getOrNull(j + 1)?.let { it in '0'..'9' } == true) scan(j + 1) { it in '0'..'9' } else j
        }

        private fun punctuation(i: Int): Int {
            // Two-character operators are tried first, so "==" is not two EQUALS.
            if (TWO_CHAR_OPERATORS.any { s.startsWith(it, i) }) return emit(TokenKind.OPERATOR, i, i + 2)
            // Any other character, including a non-ASCII letter, becomes a one-character OPERATOR,
            // so lexing never fails.
            return emit(SINGLE[s[i]] ?: TokenKind.OPERATOR, i, i + 1)
        }

        private fun lineEnd(i: Int): Int = s.indexOf('\n', i).let { if (it < 0) s.length else it }

        private inline fun scan(from: Int, accept: (Char) -> Boolean): Int {
            var j = from
            while (j < s.length && accept(s[j])) j++
            return j
        }

        // ASCII letters only.
        private fun Char.isIdStart() = this == '_' || this in 'a'..'z' || this in 'A'..'Z'
        private fun Char.isIdPart() = isIdStart() || this in '0'..'9'
        private fun Char.isRefPart() = isIdPart() || this == '-'
        private fun Char.isHex() = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

        companion object {
            private val TWO_CHAR_OPERATORS = listOf("==", "!=", "<=", ">=", "&&", "||")
            private val SINGLE = mapOf(
                '(' to TokenKind.LPAREN, ')' to TokenKind.RPAREN,
                '[' to TokenKind.LBRACKET, ']' to TokenKind.RBRACKET,
                '{' to TokenKind.LBRACE, '}' to TokenKind.RBRACE,
                ',' to TokenKind.COMMA, '.' to TokenKind.DOT, ':' to TokenKind.COLON,
                ';' to TokenKind.SEMICOLON, '=' to TokenKind.EQUALS, '@' to TokenKind.AT,
            )
        }
    }
}
