package editor

/** Small text helpers over lines and string literals. */
object LineIndexer {

    /**
     * Matches a backslash before `"` or `\`; the `$1` replacement keeps only the escaped char.
     */
    private val escaped = Regex("""\\(["\\])""")

    /** The text of a STRING token without its `"""` or `"` quotes (a missing closer is tolerated); `\"` and `\\` are unescaped. */
    fun unquote(s: String): String {
        // Raw-string text is returned without unescaping.
        if (s.startsWith("\"\"\"")) return s.removePrefix("\"\"\"").let { if (it.endsWith("\"\"\"")) it.dropLast(3) else it }
        if (!s.startsWith("\"")) return s
        val body = s.substring(1)
        // The closer counts only when an even number of backslashes precede it.
        val closed = body.endsWith("\"") && body.dropLast(1).takeLastWhile { it == '\\' }.length % 2 == 0
        // For `"a\"` the last quote is escaped, so nothing is dropped and the result is `a"`.
        return (if (closed) body.dropLast(1) else body).replace(escaped, "$1")
    }

    /** A catalog example ready for display: `\n` line ends, common indent and outer blank lines removed. */
    fun normalize(s: String): String = s.replace("\r\n", "\n").trimIndent().trim()

    /** The first [lineCount] lines of [text], each with its 0-based index. */
    fun entries(text: String, lineCount: Int): Iterable<IndexedValue<String>> = text.lines().take(lineCount).withIndex()
}
