/*
 * Converts parser diagnostics into editor diagnostics and attaches quick fixes to them. A fix is
 * found by matching the message text against known wordings and then locating the offending
 * identifier token inside the diagnostic's span. collectDiagnostics maps severities and appends
 * the parameter checks from validateParams. It then drops infos and sorts the result by start
 * offset. The command names used for fuzzy suggestions are built from DsCatalog on first use.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog

/** Merges raw parser diagnostics with quick-fix's derived from the token stream. */
public object DiagnosticsCollector {
    /**
     * Built on first access and reused afterwards, so the catalog is scanned only once.
     */
    private val commandNamesLazy by lazy { buildCommandNames() }

    public fun collectDiagnostics(text: String, result: ParseResult, profiles: DsProjectData): List<Diagnostic> {
        val structural = result.diagnostics.map { raw ->
            val severity = when (raw.severity) {
                RawSeverity.ERROR -> DiagnosticSeverity.Error
                RawSeverity.WARNING -> DiagnosticSeverity.Warning
                RawSeverity.INFO -> DiagnosticSeverity.Info
            }
            // The raw end offset is exclusive here: a raw span 4 to 9 becomes 4 until 9, covering
            // offsets 4 through 8.
            Diagnostic(
                range = raw.start until raw.end,
                severity = severity,
                message = raw.message,
                fixes = quickFixesFor(raw, result.tokens),
                code = raw.code
            )
        }

        val paramDiagnostics = validateParams(
            text,
            profiles.paramProfiles,
            profiles.activeParamProfile,
            result.comments
        )

        // Errors and warnings (a profile without the key) reach the caller, infos are dropped, then
        // ordered by start offset.
        return (structural + paramDiagnostics)
            .filter { it.severity != DiagnosticSeverity.Info }
            .sortedWith(compareBy { it.range.first })
    }

    private val renamePattern = Regex("^`(\\w+)` is now `(.+)`$")
    private val unknownCommandPattern = Regex("^unknown command `(\\w+)`$")
    /**
     * Unlike the other patterns this one is not anchored at the start, so any leading text may
     * precede it; group 2 captures the option list up to the end of the message.
     */
    private val unknownOptionPattern = Regex("has no option '(\\w+)'\\. Its options: (.*)$")
    private val wordPattern = Regex("\\w+")

    private fun quickFixesFor(raw: RawDiagnostic, tokens: List<Token>): List<QuickFix> {
        // Only identifier tokens lying wholly inside the diagnostic span can be the target of a
        // fix.
        val inRange = tokens.filter {
            it.kind == TokenKind.IDENTIFIER && it.start >= raw.start && it.end <= raw.end
        }

        renamePattern.find(raw.message)?.let { match ->
            val oldName = match.groupValues[1]
            val newName = match.groupValues[2]
            // The whole replacement must be a single word; something like `foo(bar)` produces no
            // fix at all.
            if (!newName.matches(wordPattern)) return emptyList()
            val token = inRange.firstOrNull { it.text == oldName } ?: return emptyList()
            return listOfNotNull(quickFix(token, newName))
        }

        unknownCommandPattern.find(raw.message)?.let { match ->
            val unknown = match.groupValues[1]
            val token = inRange.firstOrNull { it.text == unknown } ?: return emptyList()
            // Each close command name becomes its own fix replacing the unknown token, and onError
            // is among the candidates.
            return FuzzyMatcher.closestMatches(token.text, getCommandNames()).map { quickFix(token, it) }
        }

        unknownOptionPattern.find(raw.message)?.let { match ->
            val unknown = match.groupValues[1]
            val optionsList = match.groupValues[2]
            // The fix applies to the last token in the range that carries the option name.
            val token = inRange.findLast { it.text == unknown } ?: return emptyList()
            // Splitting expects exactly a comma and a space, so a message ending in `a, b, c`
            // yields three candidates.
            val options = optionsList.split(", ")
            return FuzzyMatcher.closestMatches(unknown, options).map { quickFix(token, it) }
        }

        // A message that matches none of the patterns gets no fixes.
        return emptyList()
    }

    private fun quickFix(token: Token, replacement: String): QuickFix =
        QuickFix("Change to `$replacement`", token.start until token.end, replacement)

    private fun getCommandNames(): Set<String> = commandNamesLazy

    /**
     * onError is added beside the catalog's command names so that it can also be offered as a
     * correction.
     */
    private fun buildCommandNames(): Set<String> =
        DsCatalog.commands.map { it.name }.toSet() + "onError"
}
