/*
 * Blanks out the given ranges, returns nothing when neither '@' nor "use(" remains, then feeds
 * each non-comment line with its start offset to one ParamUsageChecker and returns the diagnostics
 * it collected.
 */
package editor

fun validateParams(
    text: String,
    profiles: List<ParamProfile>,
    activeProfile: ParamProfile?,
    ranges: List<IntRange>,
): List<Diagnostic> {
    val safe = blankOutRanges(text, ranges)
    if ('@' !in safe && "use(" !in safe) return emptyList()

    val keys = mutableSetOf<String>().also { set -> profiles.forEach { set.addAll(it.params.keys) } }
    val profileMap = profiles.associateBy { it.name }
    val checker = ParamUsageChecker(profileMap, keys, activeProfile)
    var lineStart = 0
    for (line in safe.split('\n')) {
        if (!ParamSyntax.isCommentLine(line)) checker.checkSource(line, lineStart)
        // The +1 counts the '\n' that split removed, so lineStart stays an offset into the
        // original text.
        lineStart += line.length + 1
    }
    return checker.getDiagnostics()
}

/** Overwrites the given ranges with spaces, keeping line breaks, so offsets stay the same. */
private fun blankOutRanges(text: String, ranges: List<IntRange>): String {
    if (ranges.isEmpty()) return text
    val chars = text.toCharArray()
    for (range in ranges) {
        // Each range is clamped to the text, so an out-of-bounds range never throws.
        for (pos in range.first.coerceAtLeast(0)..range.last.coerceAtMost(chars.lastIndex)) {
            if (chars[pos] != '\n' && chars[pos] != '\r') chars[pos] = ' '
        }
    }
    return String(chars)
}
