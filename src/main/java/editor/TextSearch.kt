/*
 * Finds match ranges in a text and rebuilds the text with replacements. findRanges picks a literal
 * scan or a regex search. The regex path runs under a half-second deadline enforced by a wrapping
 * character sequence, and any failure there yields no matches. Replacement takes those ranges,
 * re-runs the pattern at each start to expand groups and escapes, and uses the plain replacement
 * where the pattern fails to compile or doesn't match there.
 */
package editor

import kotlin.text.MatchNamedGroupCollection
import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption

fun findRanges(text: String, pattern: String, options: FindOptions): List<IntRange> {
    if (pattern.isEmpty() || text.isEmpty()) return emptyList()
    return if (options.regex) findRegexRanges(text, pattern, options) else findLiteral(text, pattern, options)
}

private fun findLiteral(text: String, pattern: String, options: FindOptions): List<IntRange> {
    if (options.matchCase) return collectMatches(text, text, pattern, options.wholeWord, false)
    val lowerText = text.lowercase()
    val lowerPattern = pattern.lowercase()
    // Lowercasing can change a string's length, which would shift offsets away from the original
    // text, so that case searches the original with ignoreCase instead.
    if (lowerText.length != text.length || lowerPattern.length != pattern.length) {
        return collectMatches(text, text, pattern, options.wholeWord, true)
    }
    return collectMatches(text, lowerText, lowerPattern, options.wholeWord, false)
}

private fun collectMatches(
    text: String,
    haystack: String,
    needle: String,
    wholeWord: Boolean,
    ignoreCase: Boolean
): List<IntRange> {
    val result = mutableListOf<IntRange>()
    var offset = 0
    while (offset <= haystack.length - needle.length) {
        val start = haystack.indexOf(needle, offset, ignoreCase)
        if (start < 0) break
        val end = start + needle.length
        // Accepted matches never overlap. A rejected one retries one char later: in "aa a" with
        // needle "a", starts 0 and 1 fail the boundary test and 3 is kept.
        if (!wholeWord || isWordBoundary(text, start, end)) {
            result.add(start until end)
            offset = end
        } else {
            offset = start + 1
        }
    }
    return result
}

private fun findRegexRanges(text: String, pattern: String, options: FindOptions): List<IntRange> {
    val regex = compileRegex(pattern, options) ?: return emptyList()
    val deadline = System.nanoTime() + 500_000_000L
    // The sequence is lazy, so take stops the search after 10000 hits. Empty matches are dropped,
    // and each range becomes a start-until-end range. A deadline hit discards every match found so
    // far.
    return try {
        regex.findAll(TimeLimitedCharSequence(text, deadline))
            .filter { it.value.isNotEmpty() }
            .map { it.range.first until it.range.last + 1 }
            .take(10000)
            .toList()
    } catch (_: EditorStateException) {
        emptyList()
    } catch (_: StackOverflowError) {
        // Deep backtracking in the engine can overflow the stack; this is treated as no matches.
        emptyList()
    }
}

private fun compileRegex(pattern: String, options: FindOptions): Regex? {
    // MULTILINE lets ^ and $ match at every line break.
    val regexOptions = mutableSetOf(RegexOption.MULTILINE)
    if (!options.matchCase) regexOptions += RegexOption.IGNORE_CASE
    // The non-capturing group keeps an alternation like a|b inside both boundaries without
    // shifting group numbers.
    val boundedPattern = if (options.wholeWord) "\\b(?:$pattern)\\b" else pattern
    // Returns null on a syntax error.
    return runCatching { Regex(boundedPattern, regexOptions) }.getOrNull()
}

private fun isWordBoundary(text: String, start: Int, end: Int): Boolean {
    // Text edges count as non-word chars, and underscore counts as a word char, like regex \b.
    val before = if (start > 0) text[start - 1] else ' '
    val after = if (end < text.length) text[end] else ' '
    return !before.isLetterOrDigit() && before != '_' && !after.isLetterOrDigit() && after != '_'
}

fun replaceRanges(text: String, ranges: List<IntRange>, replacement: String, pattern: String, options: FindOptions): String {
    if (ranges.isEmpty()) return text
    val regex = if (options.regex) compileRegex(pattern, options) else null
    val out = StringBuilder(text.length)
    var cursor = 0
    // Ranges are applied in start order. A range starting before the cursor overlaps one already
    // replaced and is skipped, e.g. 2..3 then 3..5.
    for (range in ranges.sortedBy { it.first }) {
        if (range.first < cursor) continue
        out.append(text, cursor, range.first)
        out.append(if (regex != null) replaceMatchAt(text, range, replacement, regex) else replacement)
        cursor = range.last + 1
    }
    return out.append(text, cursor, text.length).toString()
}

/**
 * Returns only the text that replaces this range, not the whole text.
 */
fun replaceRange(text: String, range: IntRange, replacement: String, pattern: String, options: FindOptions): String {
    if (!options.regex) return replacement
    val regex = compileRegex(pattern, options) ?: return replacement
    return replaceMatchAt(text, range, replacement, regex)
}

private fun replaceMatchAt(text: String, range: IntRange, replacement: String, regex: Regex): String {
    // The whole text is searched from the range start so lookbehind still sees earlier chars.
    // Groups expand only if the match begins exactly there.
    val match = regex.find(text, range.first)
    return if (match != null && match.range.first == range.first) expandReplacement(replacement, match) else replacement
}

private val ESCAPES = mapOf('n' to "\n", 't' to "\t", '\\' to "\\", '$' to "$")

// Expands $N, ${name} and the backslash escapes \n, \t, \\ and \$ in a replacement string.
fun expandReplacement(replacement: String, match: MatchResult): String {
    val sb = StringBuilder()
    var index = 0
    while (index < replacement.length) {
        val ch = replacement[index]
        val next = replacement.getOrNull(index + 1)
        when {
            // Unknown escapes and a lone trailing backslash fall through and are copied unchanged.
            ch == '\\' && next != null && next in ESCAPES -> {
                sb.append(ESCAPES.getValue(next)); index += 2
            }
            ch == '$' && next == '{' -> index = appendNamedGroup(replacement, index, match, sb)
            ch == '$' && next != null && next.isDigit() -> index = appendNumberedGroup(replacement, index, match, sb)
            else -> { sb.append(ch); index++ }
        }
    }
    return sb.toString()
}

private fun appendNamedGroup(text: String, start: Int, match: MatchResult, sb: StringBuilder): Int {
    val close = text.indexOf('}', start + 2)
    // With no closing brace, the $ is literal and scanning resumes after it.
    if (close < 0) { sb.append('$'); return start + 1 }
    val name = text.substring(start + 2, close)
    val groups = match.groups as? MatchNamedGroupCollection
    val result = runCatching { groups?.get(name) }
    if (result.isSuccess) {
        // If the groups can't be looked up by name, ${name} stays as written. A group that didn't
        // take part gives "".
        val value = if (groups == null) text.substring(start, close + 1) else result.getOrNull()?.value ?: ""
        sb.append(value)
    } else {
        sb.append(text, start, close + 1)
    }
    return close + 1
}

// Takes the longest run of digits that still names an existing group.
private fun appendNumberedGroup(text: String, start: Int, match: MatchResult, sb: StringBuilder): Int {
    var end = start + 1
    var group = -1
    while (end < text.length && text[end].isDigit()) {
        // With 3 groups, "$12" takes group 1 because 12 is out of range, and the "2" stays
        // literal.
        val candidate = text.substring(start + 1, end + 1).toInt()
        if (candidate >= match.groups.size) break
        group = candidate
        end++
    }
    // No valid group, e.g. "$9" with 3 groups, emits a literal $ and resumes at the digit.
    if (group < 0) { sb.append('$'); return start + 1 }
    sb.append(match.groups[group]?.value ?: "")
    return end
}
