package editor

/**
 * Finds the `@` reference that the offset [i] touches, or null if there is none.
 */
fun parseProfileRef(s: String, i: Int): ProfileRefSpan? {
    if (i !in 0..s.length) return null
    val lineStart = s.lastIndexOf('\n', (i - 1).coerceAtLeast(0)) + 1

    // Walk back from the offset to the '@' over name characters and dots.
    var at = if (s.getOrNull(i) == '@') i else (i - 1).coerceAtLeast(lineStart - 1)
    while (at >= lineStart && s[at] != '@') {
        val c = s[at]
        if (!c.isLetterOrDigit() && c != '_' && c != '-' && c != '.') return null
        at--
    }
    if (at < lineStart || s[at] != '@') return null

    // An '@' glued to a preceding word character does not start a reference.
    val before = if (at > lineStart) s[at - 1] else ' '
    // An '@' after a letter, digit, '_' or '-' is treated as part of a word, such as an email, and
    // is rejected.
    if (before.isLetterOrDigit() || before == '_' || before == '-') return null

    // Read name characters; a second '.' is allowed only after a leading `profile`.
    var end = at + 1
    val lineEnd = s.indexOf('\n', at).let { if (it < 0) s.length else it }
    val dots = mutableListOf<Int>()
    while (end < lineEnd) {
        val ch = s[end]
        when {
            ch.isLetterOrDigit() || ch == '_' || ch == '-' -> end++
            ch != '.' -> break
            dots.isEmpty() -> {
                dots.add(end); end++
            }
            dots.size == 1 -> {
                val scheme = s.substring(at + 1, dots[0])
                // Only a leading "profile" may take a second dot, so "@a.b.c" stops at "@a.b".
                if (scheme == "profile") {
                    dots.add(end); end++
                } else break
            }
            else -> break
        }
    }
    // A trailing '.' is not part of the reference.
    if (dots.isNotEmpty() && dots.last() == end - 1) {
        end--
        dots.removeAt(dots.lastIndex)
    }
    // A lone '@' with no name characters yields no reference.
    if (end == at + 1) return null

    val parts = s.substring(at + 1, end).split('.')
    // Empty parts, as in "@a..b" cut short or "@.x", reject the reference.
    if (parts.any { it.isEmpty() }) return null
    val namespaced = parts.size > 1 && parts[0] == "profile"
    val (name, key) = when {
        // With "@profile.name.key" the second part is the profile; "@profile.name" gives an empty
        // key.
        namespaced -> parts[1] to parts.getOrElse(2) { "" }
        parts.size == 2 -> parts[0] to parts[1]
        else -> null to parts[0]
    }
    // The offset may sit on the '@' or right after the last character, so end is included.
    if (i !in at..end) return null
    return ProfileRefSpan(name, key, at until end, namespaced)
}

/** Splits the text before the offset into lines and resolves it at the last of them. */
fun currentLine(s: String, i: Int): String? {
    val before = s.substring(0, i.coerceIn(0, s.length))
    // split always returns at least one element, so lastIndex is never negative.
    return before.split('\n').let { lines -> LineContext.resolve(lines, lines.lastIndex) }
}
