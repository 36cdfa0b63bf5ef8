package editor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight

import ge.devtool.app.e2e.engine.ds.DsCatalog

internal val KEYWORDS = setOf("val", "if", "else", "retry", "forEach", "onError", "onComplete", "fun", "scope")

private val commandNames: Set<String> by lazy { collectCommandNames() }

private fun collectCommandNames(): Set<String> =
    DsCatalog.commands.mapTo(LinkedHashSet()) { it.name }

private val completionNames: Set<String> by lazy { collectCompletionNames() }

private fun collectCompletionNames(): Set<String> =
    DsCatalog.builtins().mapTo(LinkedHashSet()) { it.name } +
        DsKeywords.queryFunctions.map { it.name } + "platform"

val variablePattern = Regex("""(?<!\\)\$(?:\{[^}]*\}|[A-Za-z_]\w*)""")

/** An `@param` or `@profile.name.key` reference inside string text; escaping is checked by the caller. */
val profileRefPattern = Regex("""(?<![\w-])@(?:profile\.[\w-]+(?:\.[\w-]+)?|[\w-]+(?:\.[\w-]+)?)""")

fun highlight(s: String, result: ParseResult, colors: CodeSyntaxColors): AnnotatedString {
    val ranges = ArrayList<StyledRange>()

    // Comment ranges are added first, so token styles added later over the same span are applied
    // on top of them.
    for (r in result.comments) {
        ranges.add(StyledRange(r.first, r.last + 1, SpanStyle(color = colors.comment)))
    }

    val tokens = result.tokens
    tokens.forEachIndexed { i, token ->
        when (token.kind) {
            TokenKind.STRING -> ranges.addAll(styleVariables(s, token, colors))
            TokenKind.ANNOTATION -> ranges.add(StyledRange(
                token.start, token.end,
                SpanStyle(color = colors.profileRef, fontWeight = FontWeight.Bold),
            ))
            else -> colorFor(tokens, i, colors)?.let { color ->
                ranges.add(StyledRange(token.start, token.end, SpanStyle(color = color)))
            }
        }
    }

    // Ranges outside the text or empty are dropped before building, since AnnotatedString rejects
    // spans past the string end.
    return AnnotatedString(s, ranges
        .filter { it.end > it.start && it.start >= 0 && it.end <= s.length }
        .sortedBy { it.start }
        .map { AnnotatedString.Range(it.style, it.start, it.end) })
}

private fun colorFor(tokens: List<Token>, i: Int, colors: CodeSyntaxColors): Color? {
    return when (tokens[i].kind) {
        TokenKind.IDENTIFIER -> colorForWord(tokens, i, colors)
        TokenKind.NUMBER -> colors.number
        TokenKind.LPAREN, TokenKind.RPAREN, TokenKind.LBRACKET, TokenKind.RBRACKET,
        TokenKind.OPERATOR,
        TokenKind.LBRACE,
        TokenKind.RBRACE,
        TokenKind.COMMA,
        TokenKind.SEMICOLON,
        TokenKind.EQUALS,
        TokenKind.AT,
        TokenKind.COLON,
        TokenKind.DOT,
        TokenKind.NEWLINE -> colors.separator
        else -> null
    }
}

private fun colorForWord(tokens: List<Token>, i: Int, colors: CodeSyntaxColors): Color? {
    val token = tokens[i]
    val prev = tokens.getOrNull(i - 1)
    val next = tokens.getOrNull(i + 1)
    val word = token.text
    val isBoundary = isTokenBoundary(token, prev)

    return when {
        // A word directly before a colon is a key even if it is also a keyword, because this check
        // runs before the keyword lookup.
        next?.kind == TokenKind.COLON -> colors.key
        prev?.kind == TokenKind.AT -> colors.appId
        prev?.kind == TokenKind.DOT -> colors.key
        prev?.kind == TokenKind.IDENTIFIER && prev.text == "fun" -> colors.appId
        word == "true" || word == "false" -> colors.bool
        else -> colorForKeyword(word, isBoundary, colors) ?: run {
            when {
                // A completion name is highlighted only when a separator follows it; "platform" is
                // highlighted on its own.
                completionNames.contains(word) && (next?.kind == TokenKind.LPAREN || word == "platform") ->
                    colors.appId
                else -> null
            }
        }
    }
}

private fun colorForKeyword(word: String, isBoundary: Boolean, colors: CodeSyntaxColors): Color? {
    if (!isBoundary) return null
    return when {
        KEYWORDS.contains(word) -> colors.keyword
        commandNames.contains(word) -> colors.command
        else -> null
    }
}

/**
 * A word counts as a boundary when nothing precedes it, the previous token has a lower order, or
 * it follows a brace; otherwise keyword and command colors are skipped.
 */
private fun isTokenBoundary(token: Token, other: Token?): Boolean =
    other == null
        || other.line < token.line
        || other.kind == TokenKind.LBRACE
        || other.kind == TokenKind.RBRACE

private fun styleVariables(s: String, token: Token, colors: CodeSyntaxColors): List<StyledRange> {
    val base = StyledRange(token.start, token.end, SpanStyle(color = colors.string))
    // Token offsets are clamped so a stale token cannot make substring throw; match offsets are
    // then shifted back by token.start.
    val text = s.substring(token.start.coerceIn(0, s.length), token.end.coerceIn(0, s.length))
    val initial = ArrayList<StyledRange>()

    for (m in variablePattern.findAll(text)) {
        val absStart = token.start + m.range.first
        val absEnd = token.start + m.range.last + 1
        initial.add(StyledRange(absStart, absEnd, SpanStyle(color = colors.placeholder, fontWeight = FontWeight.Bold)))
    }

    for (m in profileRefPattern.findAll(text)) {
        // A profile match preceded by a backslash is left in the plain string style.
        if (!isUnescaped(text, m)) continue
        val absStart = token.start + m.range.first
        val absEnd = token.start + m.range.last + 1
        initial.add(StyledRange(absStart, absEnd, SpanStyle(color = colors.profileRef, fontWeight = FontWeight.Bold)))
    }

    if (initial.isEmpty()) return listOf(base)

    // Fill the gaps between highlighted matches with the plain string style; overlapping matches are skipped.
    val out = ArrayList<StyledRange>()
    var cursor = token.start
    for (r in initial.sortedBy { it.start }) {
        // A match that starts inside one already emitted is dropped, so variable matches win over
        // overlapping profile matches only when they start earlier; equal starts keep whichever
        // sorted first.
        if (r.start < cursor) continue
        if (r.start > cursor) out.add(StyledRange(cursor, r.start, base.style))
        out.add(r)
        cursor = r.end
    }
    // Text after the last match keeps the string style so the whole token stays colored.
    if (cursor < token.end) out.add(StyledRange(cursor, token.end, base.style))
    return out
}

private fun isUnescaped(s: String, result: MatchResult): Boolean =
    result.range.first == 0 || s[result.range.first - 1] != '\\'
