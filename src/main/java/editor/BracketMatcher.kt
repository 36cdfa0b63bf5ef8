/*
 * Finds the bracket that matches one beside the cursor, ignoring brackets inside line comments and
 * string literals. findBracketRanges picks candidate positions, gets each bracket's partner from
 * closingBracketOf, and scans forward or backward, counting nesting depth. The scans consult a
 * code mask built by computeCodeMask, which jumps over regions reported by skipCommentOrString.
 * The mask is built lazily: at most once per call, and only when a candidate character is a
 * bracket.
 */
package editor

// Returns the bracket next to or at the cursor and its match, or an empty list.
fun findBracketRanges(s: String, i: Int): List<IntRange> {
    if (s.isEmpty()) return emptyList()
    // The character before the cursor is tried first. In "(a)" with i=3, only position 2
    // qualifies, and its ')' matches 0, giving [2..2, 0..0].
    val positions = listOfNotNull(
        if (i >= 1 && i <= s.length) i - 1 else null,
        if (i >= 0 && i < s.length) i else null
    )
    val codeMask = lazy(LazyThreadSafetyMode.NONE) { createCodeMask(s) }
    for (pos in positions) {
        val ch = s[pos]
        // closing holds ch's partner, which for a closing bracket is the opening one.
        val closing = closingBracketOf(ch) ?: continue
        val matchPos = if (isOpeningBracket(ch)) {
            scanForward(s, getCodeMask(codeMask), pos, ch, closing)
        } else {
            scanBackward(s, getCodeMask(codeMask), pos, closing, ch)
        }
        // An unmatched or masked bracket before the cursor falls through to the one at the cursor.
        if (matchPos >= 0) return listOf(pos..pos, matchPos..matchPos)
    }
    return emptyList()
}

private fun closingBracketOf(c: Char): Char? = when (c) {
    '(' -> ')'; ')' -> '('
    '[' -> ']'; ']' -> '['
    '{' -> '}'; '}' -> '{'
    else -> null
}

private fun isOpeningBracket(c: Char): Boolean = c == '{' || c == '[' || c == '('

// True for each position that lies outside line comments and string literals.
private fun computeCodeMask(s: String): BooleanArray {
    val mask = BooleanArray(s.length)
    var i = 0
    while (i < s.length) {
        val skipEnd = skipCommentOrString(s, i)
        // Each skip ends past i and no skip returns exactly i, so the loop always advances;
        // skipped positions stay false.
        if (skipEnd > i) { i = skipEnd; continue }
        mask[i++] = true
    }
    return mask
}

private fun skipCommentOrString(s: String, i: Int): Int {
    if (s.startsWith("//", i)) {
        val nl = s.indexOf('\n', i)
        // The newline itself is not skipped, so it is marked as code.
        return if (nl < 0) s.length else nl
    }
    // Checked before the single quote, so that """ is not read as an empty string.
    if (s.startsWith("\"\"\"", i)) {
        val end = s.indexOf("\"\"\"", i + 3)
        return if (end < 0) s.length else end + 3
    }
    if (s[i] == '"') return findStringEnd(s, i)
    return i
}

private fun findStringEnd(s: String, i: Int): Int {
    var k = i + 1
    while (k < s.length) {
        // A backslash skips the escaped character. An unterminated string stops before the newline
        // or at the end of text.
        when (s[k]) {
            '\\' -> k += 2
            '"' -> return k + 1
            '\n' -> return k
            else -> k++
        }
    }
    return s.length
}

private fun scanForward(s: String, mask: BooleanArray, i: Int, open: Char, close: Char): Int {
    // A bracket inside a comment or string gets no match. Depth counts only this bracket kind and
    // ignores the others.
    if (!mask[i]) return -1
    var depth = 0
    for (k in i until s.length) {
        if (!mask[k]) continue
        when {
            s[k] == open -> depth++
            s[k] == close -> { if (--depth == 0) return k }
        }
    }
    return -1
}

private fun scanBackward(s: String, mask: BooleanArray, i: Int, open: Char, close: Char): Int {
    if (!mask[i]) return -1
    var depth = 0
    for (k in i downTo 0) {
        if (!mask[k]) continue
        when {
            s[k] == close -> depth++
            s[k] == open -> { if (--depth == 0) return k }
        }
    }
    return -1
}

private fun getCodeMask(lazy: Lazy<BooleanArray>): BooleanArray = lazy.value

private fun createCodeMask(s: String): BooleanArray = computeCodeMask(s)
