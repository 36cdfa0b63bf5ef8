package editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/*
 * Bracket auto-closing for a plain-text code view.
 *
 * Entry points:
 * - [applyTextChange] — pure function that inserts a matching close
 *   character after an opening bracket / quote is typed, wraps a replaced
 *   selection in a pair, steps over an existing closer and re-indents a
 *   closing bracket typed on a blank line.
 * - [handleBackspaceKey] — handles a plain `Backspace` key-down by
 *   delegating to [deleteEmptyPair].
 * - [deleteEmptyPair] — removes an empty pair (`[]`, `{}`, `()`, `""`)
 *   around the cursor.
 */

/**
 * Handle a `Backspace` key-down without Meta, Ctrl or Alt by trying
 * [deleteEmptyPair]. Returns `true` if the event was consumed.
 */
fun handleBackspaceKey(
    keyEvent: KeyEvent,
    currentValue: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
): Boolean {
    if (keyEvent.type != KeyEventType.KeyDown) return false
    if (keyEvent.isMetaPressed || keyEvent.isCtrlPressed || keyEvent.isAltPressed) return false
    if (keyEvent.key != Key.Backspace) return false
    return deleteEmptyPair(currentValue, onValueChange)
}

// --- text-change auto-pair -------------------------------------------

/** The matching close character for an opening bracket/quote. */
private fun closingBracketOf(opener: Char): Char = when (opener) {
    '(' -> ')'; '[' -> ']'; '{' -> '}'; else -> '"'
}

/**
 * Return the value to apply for a change from [oldValue] to [newValue],
 * or [newValue] itself when no auto-pairing applies.
 *
 * Triggers are `(`, `[`, `{`, `"`. A closer is inserted only when the
 * character after the cursor is absent, whitespace or one of `)]},;`.
 *
 * Exclusions:
 * - typing an opener where [isInsideComment] reports true
 * - typing `"` when the prior char is a letter, digit, `"` or `\\`
 */
fun applyTextChange(
    oldValue: TextFieldValue,
    newValue: TextFieldValue,
): TextFieldValue {
    // Pure selection or cursor moves leave the text unchanged and pass through untouched.
    if (newValue.text == oldValue.text) return newValue

    // --- selection auto-wrap -----------------------------------------
    // When text was selected AND the net change is +1 char (model
    // dropped the selection, inserted one char), translate that to the
    // open-bracket wrap the editor actually wants:
    //   before:  |sel|
    //   after:   |[|sel|]|
    if (!oldValue.selection.collapsed) {
        // Any edit that replaces a selection goes through the wrap path; when it doesn't match a
        // wrap, the edit is returned as the model produced it.
        return wrapSelection(oldValue, newValue) ?: newValue
    }

    // --- cursor-position auto-close skip ------------------------------
    // We only care about insertion points where exactly one char was
    // added at the cursor.
    val oldCursor = oldValue.selection.start
    if (newValue.text.length != oldValue.text.length + 1) return newValue
    if (newValue.selection.start != oldCursor + 1) return newValue
    // This guards the substring calls below against a stale cursor beyond the old text.
    if (oldCursor > oldValue.text.length) return newValue
    if (newValue.text.substring(0, oldCursor) != oldValue.text.substring(0, oldCursor)) {
        return newValue // earlier chars changed — not a single-char insertion
    }
    // Together with the prefix check, this proves that exactly one character was inserted at
    // oldCursor, so newValue.text[oldCursor] is the typed character.
    if (newValue.text.substring(oldCursor + 1) != oldValue.text.substring(oldCursor)) {
        return newValue // later chars changed — not a single-char insertion
    }
    val typed = newValue.text[oldCursor]
    val nextChar = oldValue.text.getOrNull(oldCursor)

    return when (typed) {
        '"' -> {
            // Typing `"` in front of an existing `"` steps over it only when isInsideComment
            // reports true and the quote is not escaped; otherwise the typed quote is kept as
            // inserted.
            if (nextChar != null && nextChar == '"') {
                if (!isInsideComment(oldValue.text, oldCursor) || isEscaped(oldValue.text, oldCursor)) {
                    return newValue
                }
                // The typed duplicate is discarded by rebuilding from oldValue, with the cursor
                // moved past the existing quote.
                placeCursor(oldValue, oldCursor + 1)
            } else {
                if (!shouldAutoClose(oldValue.text, oldCursor, nextChar)) return newValue
                // This prevents pairing after identifiers, numbers, another quote or a backslash.
                // For example, typing `"` right after `x` leaves a single quote.
                if (!precededByAllowedChar(oldValue.text, oldCursor)) return newValue
                insertCharAfter(newValue, oldCursor, '"')
            }
        }
        '(', '[', '{' -> {
            if (!shouldAutoClose(oldValue.text, oldCursor, nextChar)) return newValue
            insertCharAfter(newValue, oldCursor, closingBracketOf(typed))
        }
        ')', ']', '}' -> {
            // Typing a closer in front of the same closer steps over it instead of doubling it,
            // for example turning `(|)` into `()|`.
            if (nextChar != null && nextChar == typed) {
                placeCursor(oldValue, oldCursor + 1)
            } else {
                handleClosingBrace(oldValue, newValue, oldCursor)
            }
        }
        else -> newValue
    }
}

/**
 * Try to detect a selection-wrap: old selection was |sel|, new text
 * is prefix + opener + suffix with the cursor collapsed. Returns the
 * wrapped value (with `sel` selected inside the pair) if detected,
 * null otherwise.
 */
private fun wrapSelection(
    oldValue: TextFieldValue,
    newValue: TextFieldValue,
): TextFieldValue? {
    val selStart = minOf(oldValue.selection.start, oldValue.selection.end)
    val selEnd = maxOf(oldValue.selection.start, oldValue.selection.end)
    val expected = "([{\""
    if (!newValue.selection.collapsed) return null
    // The new length must equal the old length minus the selection length plus one, meaning the
    // selection was replaced by exactly one character. For example, 10 characters with 3 selected
    // must become 8.
    if (newValue.text.length != oldValue.text.length - (selEnd - selStart) + 1) return null
    // Verify: new text = prefix + one char + suffix
    if (!newValue.text.startsWith(oldValue.text.substring(0, selStart))) return null
    if (!newValue.text.endsWith(oldValue.text.substring(selEnd))) return null
    // The char right after the old prefix should be one of the expected openers.
    val opener = newValue.text.getOrNull(selStart)
    if (opener == null || opener !in expected) return null
    val wrappedSel = oldValue.text.substring(selStart, selEnd)
    // The result is built from oldValue rather than newValue, so the selected text is kept and the
    // typed opener gets its closer.
    val expected2 = (oldValue.text.substring(0, selStart) +
        opener + wrappedSel + closingBracketOf(opener) +
        oldValue.text.substring(selEnd))
    // Build the result ourselves so selection lands inside.
    return TextFieldValue(
        expected2,
        TextRange(selStart + 1, selStart + 1 + wrappedSel.length),
    )
}

private fun shouldAutoClose(currentText: String, cursor: Int, nextChar: Char?): Boolean =
    !isInsideComment(currentText, cursor) &&
        (nextChar == null || nextChar.isWhitespace() || nextChar in ")]},;")

private fun precededByAllowedChar(currentText: String, cursor: Int): Boolean {
    val prev = currentText.getOrNull(cursor - 1)
    if (prev == null) return true
    // A null prev means the cursor is at offset 0, so pairing is allowed at the start of the text.
    return !prev.isLetterOrDigit() && prev != '\\' && prev != '"'
}

/** Insert `c` at `cursor + 1`, shift the cursor between. */
private fun insertCharAfter(value: TextFieldValue, cursor: Int, c: Char): TextFieldValue {
    // The new text already holds the typed opener at cursor, so the closer goes after it and the
    // cursor stays between the two. For example, `a(|` becomes `a(|)`.
    val afterCursor = value.text.substring(0, cursor + 1) + c +
        value.text.substring(cursor + 1)
    return TextFieldValue(
        afterCursor,
        androidx.compose.ui.text.TextRange(cursor + 1),
    )
}

private fun placeCursor(value: TextFieldValue, cursor: Int): TextFieldValue =
    TextFieldValue(value.text, androidx.compose.ui.text.TextRange(cursor))

/** True iff an odd number of `\\` directly precedes `cursor`. */
private fun isEscaped(currentText: String, cursor: Int): Boolean {
    var count = 0
    var i = cursor - 1
    // An even run such as `\\` is an escaped backslash, so the character after it is not escaped.
    while (i >= 0 && currentText[i] == '\\') { count++; i-- }
    return count % 2 == 1
}

// --- closing-brace auto-unindent -------------------------------------

/**
 * When a closing bracket (`)` `]` `}`) is typed at the cursor,
 * indent it to the indentation of the matching opening bracket's line.
 * A `}` without a matching opener is dedented by four spaces.
 *
 * Only fires when:
 * - The cursor's line consists entirely of spaces before the cursor.
 * - [isInsideComment] reports false.
 */
private fun handleClosingBrace(
    oldValue: TextFieldValue,
    newValue: TextFieldValue,
    cursor: Int,
): TextFieldValue {
    val lineStart = oldValue.text.lastIndexOf('\n', cursor - 1) + 1
    val prefix = oldValue.text.substring(lineStart, cursor)
    // Re-indenting applies only when nothing but spaces precedes the cursor on its line; any other
    // character there leaves the typed closer where it is.
    if (!prefix.all { it == ' ' }) return newValue

    if (isInsideComment(oldValue.text, cursor)) return newValue

    val closeChar = newValue.text[cursor]
    // When no opener is found, an unmatched `}` falls back to four fewer spaces than the current
    // indent, and `)` or `]` is left as typed.
    val targetColumn = findMatchingIndent(oldValue.text, lineStart, closeChar)
        ?: if (closeChar == '}') prefix.length - 4 else return newValue

    // The closer is never indented deeper than it already was, and a negative fallback is floored
    // at column 0.
    val adjustedColumn = targetColumn.coerceIn(0, prefix.length)
    val newLine = oldValue.text.substring(0, lineStart) + " ".repeat(adjustedColumn) +
        closeChar + oldValue.text.substring(cursor)
    // Put the cursor right after the auto-indented close brace.
    return TextFieldValue(newLine, TextRange(lineStart + adjustedColumn + 1))
}

/**
 * Scan the text before [lineStart] and find the innermost still-open
 * bracket that matches [closeChar].  Returns the indentation of
 * that opener's line, or null if no match is found.
 */
private fun findMatchingIndent(
    text: String,
    lineStart: Int,
    closeChar: Char,
): Int? {
    val openChar = when (closeChar) { ']' -> '['; '}' -> '{'; else -> '(' }
    val stack = mutableListOf<Pair<Char, Int>>()
    var i = 0
    while (i < lineStart) {
        val ch = text[i]
        val skipTo = skipToken(text, i, lineStart)
        // A negative result from skipToken stops the scan and keeps only the brackets gathered so
        // far.
        if (skipTo < 0) break
        // A skip of exactly one character marks an ordinary character. Longer skips are tokens
        // such as strings or comments, so brackets inside them are not counted.
        if (skipTo == i + 1 && ch in "{[(") stack.add(ch to i)
        // Any closer pops the innermost opener whatever its kind, so mismatched pairs still unwind
        // by nesting depth.
        if (skipTo == i + 1 && ch in "}])" && stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
        i = skipTo
    }
    val match = stack.lastOrNull { it.first == openChar } ?: return null
    return countLeadingSpaces(text, match.second)
}

private fun countLeadingSpaces(text: String, at: Int): Int {
    val lineStart = text.lastIndexOf('\n', at - 1) + 1
    var i = lineStart
    while (i < text.length && text[i] == ' ') i++
    return i - lineStart
}

// --- backspace-delete-pair --------------------------------------------

/**
 * Backspace inside an empty auto-paired pair `[]`, `()`, `{}`, `""` with
 * the cursor between the two characters deletes both. Also, when the
 * cursor sits on a blank line between a line ending in `{` and a line
 * holding only `}`, removes the `{`, the blank line and the `}` line.
 */
fun deleteEmptyPair(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
): Boolean {
    val sel: TextRange = value.selection
    if (!sel.collapsed) return false
    val text = value.text
    val cursor = sel.start
    // Case 1: regular pair — cursor between two matched chars.
    if (cursor != 0 && cursor < text.length) {
        val left = text[cursor - 1]
        val right = text[cursor]
        val closerFor = when (left) {
            '(' -> ')'; '[' -> ']'; '{' -> '}'; '"' -> '"'; else -> null
        }
        // Empty quotes are not removed as a pair when isInsideComment reports true for the opening
        // quote.
        if (closerFor != null && right == closerFor && (left != '"' || !isInsideComment(text, cursor - 1))) {
            val after = text.substring(0, cursor - 1) + text.substring(cursor + 1)
            onValueChange(TextFieldValue(after, TextRange(cursor - 1)))
            return true
        }
    }
    // Case 2: cursor on a whitespace-only line between `{` and `}` lines.
    // Collapse the block entirely.
    val lineStart = text.lastIndexOf('\n', cursor - 1) + 1
    val lineEnd = text.indexOf('\n', cursor).let { if (it < 0) -1 else it }
    // Requiring lineStart > 0 ensures a previous line exists, and requiring lineEnd > 0 ensures
    // the cursor line ends in a newline, so a next line can follow it.
    if (lineEnd > 0 && lineStart > 0) {
        val prefix = text.substring(lineStart, cursor)
        val rest = text.substring(cursor, lineEnd)
        if (!prefix.all { it == ' ' } || !rest.all { it == ' ' }) return false
        // The previous line's content should end with `{`.
        val prevLineStart = text.lastIndexOf('\n', lineStart - 2) + 1
        val prevContent = text.substring(prevLineStart, lineStart - 1) // without newline
        if (!prevContent.trimEnd().endsWith('{')) return false
        // The next line should hold only `}`.
        val nextLineStart = lineEnd + 1
        val nextLineEnd = text.indexOf('\n', nextLineStart).let { if (it < 0) text.length else it }
        val nextContent = text.substring(nextLineStart, nextLineEnd)
        if (nextContent.trim() != "}") return false
        // Delete from the { on the previous line through the end of the } line.
        val openerOffset = prevLineStart + prevContent.trimEnd().length
        val deleteEnd = nextLineEnd
        // Deletion starts one character before openerOffset, which is the `{` itself, and runs
        // through the end of the `}` line, keeping that line's newline. The cursor lands where the
        // `{` was.
        val after = text.substring(0, openerOffset - 1) + text.substring(deleteEnd)
        onValueChange(TextFieldValue(after, TextRange(openerOffset - 1)))
        return true
    }
    return false
}
