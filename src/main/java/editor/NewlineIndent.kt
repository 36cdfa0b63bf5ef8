package editor

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** One indent level. */
internal val indentUnit: String = " ".repeat(4)

/**
 * Replaces the selection with a line break and the indentation chosen by
 * [resolveEnter], then reports the new value to [onChange] together with
 * the result's completion flag.  Always returns true.
 */
fun TextFieldValue.onEnterPressed(
    onChange: (TextFieldValue, Boolean) -> Unit,
): Boolean {
    // The selection may be reversed, so its ends are put in order before the edit.
    val result =
        resolveEnter(
            text = text,
            start = minOf(selection.start, selection.end),
            end = maxOf(selection.start, selection.end),
        )
    onChange(
        TextFieldValue(
            text = result.text,
            selection = TextRange(result.caret),
        ),
        result.suppressCompletion,
    )
    // Enter is always consumed here, whatever handler produced the result.
    return true
}

/** The closing token for the bracket kind of [opener]; anything else maps to ')'. */
internal fun closingBracket(opener: Char): Char =
    when (opener) {
        '[' -> ']'
        '{' -> '}'
        else -> ')'
    }

/** Resolves the Enter key input without requiring the editor runtime. */
fun resolveEnter(
    text: String,
    start: Int,
    end: Int,
): EnterInsertResult {
    val caretStart = minOf(start, end).coerceIn(0, text.length)
    // Reversed or out-of-range offsets are put in order and clamped, which keeps every substring
    // below within bounds.
    val caretEnd = maxOf(start, end).coerceIn(caretStart, text.length)
    // With the caret at 0 the search starts at -1 and lineStart is 0.
    val lineStart = text.lastIndexOf('\n', caretStart - 1) + 1
    // End of the caret's line, measured from the selection end; the selected text itself is
    // dropped.
    val afterCaret = text.indexOf('\n', caretEnd).let { if (it < 0) text.length else it }
    val beforeCaret = text.substring(lineStart, caretStart)
    val afterCaretText = text.substring(caretEnd, afterCaret)
    val baseIndent = beforeCaret.takeWhile { it == ' ' || it == '\t' }
    // Only the text before the selection start is scanned for open brackets, strings and comments.
    val brackets = scanBrackets(text, caretStart)
    // Smart indentation applies only when nothing is selected.
    val context =
        EnterKeyContext(
            lineText = text,
            caretIndex = caretEnd,
            lineStart = lineStart,
            restStart = afterCaret,
            lineBeforeCaret = beforeCaret,
            textAfterCaret = afterCaretText,
            indent = baseIndent,
            state = brackets,
            smartIndent = caretStart == caretEnd,
            prefixText = text.substring(0, caretStart).trimEnd(' ', '\t'),
        )
    // The first handler that returns a non-null result wins, so comment continuation comes before
    // bracket indent and the plain newline is the fallback.
    return with(context) {
        continueComment()
            ?: indentAfterBracket()
            ?: newLineIndent()
    }
}

private fun scanBrackets(
    text: String,
    caret: Int,
): EnterContext {
    val end = caret.coerceIn(0, text.length)
    var pos = 0
    var depth = 0
    // Scanning always starts at offset 0, so a token already open before the caret is seen whole.
    while (pos < end) {
        val c = text[pos]
        val next = skipToken(text, pos, end)
        // A token still open at the caret ends the scan. A line comment reports where it began,
        // while an open string or raw string is flagged so no continuation or comment handling
        // applies.
        if (next < 0) {
            return if (text.startsWith("//", pos)) {
                EnterContext(
                    endsInString = false,
                    commentIndex = pos,
                    unclosed = depth,
                )
            } else {
                EnterContext(
                    endsInString = true,
                    commentIndex = -1,
                    unclosed = depth,
                )
            }
        }
        when {
            c == '\n' -> {
                // Bracket depth is counted per line.
                depth = 0
            }

            // Only single-character tokens count as brackets, so brackets inside strings and
            // comments are skipped over as whole tokens. Braces are not counted here.
            next == pos + 1 && (c == '(' || c == '[') -> {
                // For `foo(a, [b|` the depth at the caret is 2.
                depth++
            }

            next == pos + 1 && (c == ')' || c == ']') -> {
                // A stray closer never drives the depth below zero, so an extra ')' cannot hide a
                // later open '('.
                if (depth > 0) depth--
            }
        }
        pos = next
    }
    return EnterContext(
        endsInString = false,
        commentIndex = -1,
        unclosed = depth,
    )
}

/**
 * Indent for a new line that joins a `.` call chain, or null when no chain continues; [caretEnd]
 * is where the search of following lines starts.
 */
internal fun resolveContinuationIndent(
    text: String,
    brackets: EnterContext,
    beforeCaret: String,
    afterCaretText: String,
    caretEnd: Int,
): String? {
    if (brackets.endsInString || brackets.commentIndex >= 0) return null
    // Text after the caret that starts with '.' continues a call chain.
    if (afterCaretText.isNotBlank()) {
        // When the rest of the line starts with '.', the new line joins the call chain. It gets
        // one more level unless the current line is already a '.' line, which keeps its indent.
        return if (afterCaretText.trimStart().startsWith('.')) {
            // With `    foo|.bar()` this gives 8 spaces; with `    .foo|.bar()` it keeps 4.
            beforeCaret.takeWhile { it == ' ' || it == '\t' } +
                if (beforeCaret.trimStart().startsWith('.')) "" else indentUnit
        } else {
            null
        }
    }
    // With nothing after the caret, the first non-blank following line decides. If that line
    // starts with '.', its indent is copied, and otherwise the result is null.
    return text
        .substring(caretEnd)
        .lineSequence()
        .drop(1)
        .firstOrNull { it.isNotBlank() }
        ?.takeIf { it.trimStart().startsWith('.') }
        ?.let { nextLine -> nextLine.takeWhile { it == ' ' || it == '\t' } }
}

/** True when [offset] lies inside an unterminated string literal or a line comment. */
fun isInsideComment(
    text: String,
    offset: Int,
): Boolean {
    val end = offset.coerceIn(0, text.length)
    var pos = 0
    while (pos < end) {
        pos = skipToken(text, pos, end)
        // -1 means the scan ran into a raw string, string or line comment still open at the
        // offset.
        if (pos < 0) return true
    }
    return false
}

/**
 * Returns the offset just past the token at [pos], skipping raw strings,
 * ordinary string literals and line comments as a whole.  Returns -1 when
 * such a token is still open at [end].
 */
fun skipToken(
    text: String,
    pos: Int,
    end: Int,
): Int {
    // A raw string must close by end. If its closing quotes are missing or lie beyond end, the
    // token counts as still open.
    if (text.startsWith("\"\"\"", pos)) {
        // The closer is searched from pos + 3, so `""""""` is an empty raw string ending at pos +
        // 6.
        val offset = text.indexOf("\"\"\"", pos + 3)
        return if (offset < 0 ||
            offset + 3 > end
        ) {
            -1
        } else {
            offset + 3
        }
    }
    return when {
        text[pos] == '"' -> text.skipStringBody(pos + 1, end)

        text[pos] == '/' && text.getOrNull(pos + 1) == '/' -> {
            // The scan stops on the '\n' without consuming it, so scanBrackets still sees the
            // break and resets the depth.
            var offset = pos
            while (offset < end &&
                text[offset] != '\n'
            ) {
                offset++
            }
            // A comment that reaches end without a line break is still open, so an offset inside a
            // comment yields -1.
            if (offset < end) offset else -1
        }

        else -> pos + 1
    }
}

/**
 * Scans the body of an ordinary double-quoted literal.  [pos] is just
 * past the opening quote.  Returns the offset after the closing quote or
 * the line break that ends the literal, or -1 when the literal is still
 * open at [end].
 */
private fun String.skipStringBody(
    pos: Int,
    end: Int,
): Int {
    var offset = pos
    while (offset < end && this[offset] != '"' && this[offset] != '\n') {
        // A backslash consumes the escaped character as well, so \" does not close the literal.
        // The step of 2 can move offset past end, which the check below then treats as still open.
        offset += if (this[offset] == '\\') 2 else 1
    }
    return when {
        // A literal reaching end, or a final backslash stepping past it, counts as open.
        offset >= end -> {
            // Still open at the end of the range.
            -1
        }

        this[offset] == '\n' -> {
            // An ordinary literal cannot span lines, so it ends at the line break.
            offset + 1
        }

        else -> {
            offset + 1
        }
    }
}

/** True when the brace block opened at or after [start] is closed later in the text. */
fun String.isBraceBalanced(start: Int): Boolean {
    var depth = 0
    var pos = start
    while (pos < length) {
        val c = this[pos]
        when {
            // A raw string with no closing quotes means no balance can be proven, so the result is
            // false.
            startsWith("\"\"\"", pos) -> {
                // A raw string owns its '{' characters.
                val offset = indexOf("\"\"\"", pos + 3)
                if (offset < 0) return false
                // continue skips the pos++ below, since offset + 3 is already past the closer.
                pos = offset + 3
                continue
            }

            c == '"' -> {
                // Skips the opening quote; the loop stops on the closing quote or line break,
                // which the pos++ below steps over.
                pos++
                while (pos < length && this[pos] != '"' && this[pos] != '\n') {
                    pos += if (this[pos] == '\\') 2 else 1
                }
            }

            c == '/' && getOrNull(pos + 1) == '/' -> {
                // Stops on the '\n'; the pos++ below consumes it.
                while (pos < length && this[pos] != '\n') pos++
            }

            c == '{' -> {
                depth++
            }

            c == '}' -> {
                // Returns true at the first point the depth falls back to zero. A '}' seen before
                // any '{' drives the depth negative, so that later match never happens.
                if (--depth == 0) return true
            }
        }
        pos++
    }
    // Reached when the text ends before the depth returns to zero, including when no '{' follows
    // start.
    return false
}
