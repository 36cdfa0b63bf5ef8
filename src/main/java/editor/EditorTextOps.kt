/*
 * Text helpers for the editor: finding where a line starts, filling a blank line with an indent
 * template, appending lines, and passing auto-formatting to FlowFormatter.
 */
package editor

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Returns the offset just after the targetLine-th newline, or the start of the last line when the
 * text has fewer lines. For "ab\ncd", target 1 gives 3 and target 0 gives 0.
 */
fun findLineStart(text: String, targetLine: Int): Int {
    var idx = 0
    var line = 0
    var lineStart = 0
    while (idx < text.length && line < targetLine) {
        if (text[idx] == '\n') {
            line++
            lineStart = idx + 1
        }
        idx++
    }
    return lineStart
}

fun applyLineIndent(
    value: TextFieldValue,
    indent: String,
    tokens: List<Token>
): TextFieldValue? {
    // Returns null whenever the template cannot be applied, so the caller keeps the original
    // value.
    if (!value.selection.collapsed) return null
    val text = value.text
    val cur = value.selection.start.coerceIn(0, text.length)
    // When the caret is at 0, lastIndexOf gives -1, so the line starts at 0.
    val lineStart = text.lastIndexOf('\n', cur - 1) + 1
    val lineEnd = text.indexOf('\n', cur).takeIf { it >= 0 } ?: text.length
    val existing = text.substring(lineStart, lineEnd)

    if (existing.isNotBlank() || isBlockOpen(tokens, cur)) return null
    // The existing line is blank, so lead is its whole run of spaces and tabs. It is added in
    // front of every non-empty template line.
    val lead = existing.takeWhile { it == ' ' || it == '\t' }
    val indented = indent.trimEnd('\n').lines().joinToString("\n") { prefixLine(lead, it) }
    // Leaves a trailing \r in place so CRLF endings survive.
    val replaceEnd = if (existing.endsWith('\r')) lineEnd - 1 else lineEnd
    // On the last line a newline is added after the template.
    val suffix = if (lineEnd == text.length) "\n" else ""
    val newText = text.replaceRange(lineStart, replaceEnd, indented + suffix)

    // The caret lands at the end of the inserted template, before any added newline.
    return TextFieldValue(newText, TextRange(lineStart + indented.length))
}

// True when the caret sits inside a spanning token, an unclosed bracket, or right before a continuation.
private fun isBlockOpen(tokens: List<Token>, cur: Int): Boolean {
    // The early break assumes the tokens are ordered by start. Depth is clamped at zero, so stray
    // closing brackets cannot hide a later opening one.
    var depth = 0
    for (tok in tokens) {
        if (tok.start >= cur) break
        when (tok.kind) {
            TokenKind.STRING -> if (cur < tok.end) return true
            TokenKind.LPAREN, TokenKind.LBRACKET -> depth++
            TokenKind.RPAREN, TokenKind.RBRACKET -> depth = (depth - 1).coerceAtLeast(0)
            else -> {}
        }
    }
    if (depth > 0) return true
    // If the next non-newline token at or after the caret is an operator or "else", the statement
    // continues.
    val next = tokens.firstOrNull { it.start >= cur && it.kind != TokenKind.NEWLINE }
        ?: return false
    return next.kind == TokenKind.OPERATOR ||
            next.kind == TokenKind.IDENTIFIER && next.text == "else"
}

fun appendLine(content: String, line: String): String {
    var result = content
    // A separator is added only to non-empty content that lacks a final newline. "a" plus "b"
    // gives "a\nb\n", while "" plus "b" gives "b\n".
    if (!result.endsWith("\n") && result.isNotEmpty()) result += "\n"
    result += line + "\n"
    return result
}

fun applyAutoIndent(
    value: TextFieldValue,
    settings: EditorSettings,
    onUpdate: (TextFieldValue) -> Unit
): String? {
    val cursor = value.selection.start.coerceIn(0, value.text.length)
    val result = FlowFormatter.format(value.text, cursor, settings)
    // The formatted text is applied only when there is no notice and the text changed. An
    // unchanged result with no notice returns null without calling onUpdate.
    if (result.notice == null && result.text != value.text) {
        onUpdate(TextFieldValue(result.text, TextRange(result.caret)))
        return null
    }
    return result.notice
}

private fun prefixLine(prefix: String, line: String): CharSequence =
    if (line.isEmpty()) line else prefix + line
