package editor

/**
 * The line syntax of param references: `use(@profile.<name>)` imports, `@profile.<name>.<key>`,
 * bare `@<key>` and `//` comment lines. Names use `[A-Za-z0-9_-]`, as [parseProfileRef] reads them.
 */
object ParamSyntax {
    /**
     * Only ASCII letters, digits, '_' and '-' count as name characters; a '.' always ends a name.
     */
    private const val NAME = "[A-Za-z0-9_-]+"
    // An '@' right after a word character, '.' or '-' (as in an email) starts no reference.
    private const val NOT_GLUED = "(?<![A-Za-z0-9_.-])"
    // The name ends here: no further name character and no `.segment`.
    private const val NO_MORE = "(?![A-Za-z0-9_-]|\\.[A-Za-z0-9_-])"

    /**
     * Anchored at the line start after optional whitespace, so `use (` with spaces matches but `x
     * use(` does not.
     */
    private val useRegex = Regex("^\\s*use\\s*\\(")
    private val importRegex = Regex("@profile\\.($NAME)")
    /**
     * The `*` lets a lone `\@` match too, and the range starts at the backslash.
     */
    private val escapedRegex = Regex("\\\\@[A-Za-z0-9_.-]*")

    /** `@profile.<name>.<key>`; group 1 is the profile, group 2 the key. */
    val profileRefRegex = Regex("$NOT_GLUED(?<!\\\\)@profile\\.($NAME)\\.($NAME)")

    /** `@profile.<name>` with no key after it. */
    val bareParamRegex = Regex("$NOT_GLUED(?<!\\\\)@profile\\.$NAME$NO_MORE")

    /** An undotted `@<key>`; group 1 is the key. */
    val paramRefRegex = Regex("$NOT_GLUED@([A-Za-z_][A-Za-z0-9_-]*)$NO_MORE")

    /**
     * Only whole-line comments count; a `//` after code on the same line does not.
     */
    fun isCommentLine(line: String): Boolean = line.trimStart().startsWith("//")

    fun isUseDirective(line: String): Boolean = useRegex.containsMatchIn(line)

    /** The trimmed text inside `use(` … `)` (to the line end when unclosed), or null without `use(`. */
    fun useArgument(line: String): String? {
        val open = useRegex.find(line) ?: return null
        // rest starts just after the `(`.
        val rest = line.substring(open.range.last + 1)
        val close = rest.indexOf(')')
        // For example, `use( @profile.a ) x` gives "@profile.a", and the unclosed `use(@profile.a`
        // gives the same.
        return (if (close < 0) rest else rest.substring(0, close)).trim()
    }

    /** The profile name when the `use(…)` argument is exactly `@profile.<name>`, else null. */
    fun importedProfileName(line: String): String? =
        useArgument(line)?.let { importRegex.matchEntire(it) }?.groupValues?.get(1)

    /** Column ranges whose `@…` is escaped (`\@…`) and so never a param. */
    fun paramRanges(line: String): List<IntRange> = escapedRegex.findAll(line).map { it.range }.toList()

    /** An escaped `@key`, or one that no profile defines, is plain text. */
    fun isNotParamKey(key: String, isExcluded: Boolean, allKeys: Set<String>): Boolean = isExcluded || key !in allKeys
}
