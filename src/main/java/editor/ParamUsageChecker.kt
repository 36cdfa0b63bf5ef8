package editor

/**
 * Checks source one line at a time for param-reference mistakes and collects the diagnostics.
 */
class ParamUsageChecker(
    private val profiles: Map<String, ParamProfile>,
    private val allKeys: Set<String>,
    private val activeProfile: ParamProfile?,
) {
    /**
     * Diagnostics pile up across checkSource calls, and getDiagnostics returns the live list, not
     * a copy.
     */
    private val diagnostics = mutableListOf<Diagnostic>()

    // What the file imports via its `use(…)` line. Once set, keys are checked against it
    // instead of the active profile.
    private var importsProfile = false
    private var importedProfileName: String? = null
    private var importedProfile: ParamProfile? = null

    fun getDiagnostics(): List<Diagnostic> = diagnostics

    /**
     * Lines must come in file order, since a `use(…)` line only affects the keys on lines after
     * it.
     */
    fun checkSource(lineText: String, lineStart: Int) {
        // `use(@profile.name)` is the file's profile declaration, not a key reference.
        if (ParamSyntax.isUseDirective(lineText)) {
            checkUseDirective(lineText, lineStart)
            return
        }

        // Qualified references: a profile name and a key.
        for (m in ParamSyntax.profileRefRegex.findAll(lineText)) {
            // Each match yields exactly two groups, the profile name and the key.
            val (profileName, key) = m.destructured
            val profile = profiles[profileName]
            if (profile == null) {
                addDiagnostic(lineStart, m.range, "No param profile \"$profileName\".")
            } else if (key !in profile.params) {
                addDiagnostic(lineStart, m.range, "Param profile \"$profileName\" has no key \"$key\".")
            }
        }

        // Profile references without a key.
        for (m in ParamSyntax.bareParamRegex.findAll(lineText)) {
            addDiagnostic(lineStart, m.range, "${m.value} needs a key, e.g. ${m.value}.username")
        }

        // @key: skip what is no param key, check that the rest resolves.
        val excluded = ParamSyntax.paramRanges(lineText)
        for (m in ParamSyntax.paramRefRegex.findAll(lineText)) {
            val key = m.groupValues[1]
            // A key whose match starts inside one of the excluded ranges counts as excluded.
            val isExcluded = excluded.any { m.range.first in it }
            if (ParamSyntax.isNotParamKey(key, isExcluded, allKeys)) {
                addDiagnostic(lineStart, m.range, "@$key is no param key, so it is typed as text.", DiagnosticSeverity.Info)
            } else {
                checkParamKey(key, lineStart, m.range)
            }
        }
    }

    private fun checkUseDirective(lineText: String, lineStart: Int) {
        val arg = ParamSyntax.useArgument(lineText)
        val argStart = lineText.indexOf("use(")
        // With no argument, the diagnostic covers just "use(" so it still has a visible range.
        val argRange = if (arg.isNullOrEmpty()) argStart until argStart + "use(".length
        else {
            // The search starts at "use(" so an earlier copy of the argument text on the line is
            // not matched.
            val s = lineText.indexOf(arg, argStart)
            s until s + arg.length
        }
        // Set before validating the argument, so even a broken `use(…)` switches later keys off
        // the active profile; a missing or unknown profile then skips the key checks instead of
        // falling back.
        importsProfile = true
        importedProfileName = ParamSyntax.importedProfileName(lineText)
        importedProfile = importedProfileName?.let { profiles[it] }
        if (importedProfileName == null) {
            addDiagnostic(lineStart, argRange, "use needs a param profile, e.g. use(@profile.staging)")
        } else if (importedProfile == null) {
            addDiagnostic(lineStart, argRange, "No param profile \"$importedProfileName\".")
        }
    }

    private fun checkParamKey(key: String, lineStart: Int, range: IntRange) {
        val imported = importedProfile
        when {
            // The file imports a profile: it must define the key.
            importsProfile -> if (imported != null && key !in imported.params)
                addDiagnostic(
                    lineStart,
                    range,
                    "Imported profile \"$importedProfileName\" has no key \"$key\".",
                )
            // No import: a bare `@key` needs the active profile to give it a value.
            activeProfile == null -> addDiagnostic(
                lineStart,
                range,
                "No param profile gives @$key a value here. Import one (use(@profile.<profile>)).",
                DiagnosticSeverity.Warning,
            )
            // Reached only when activeProfile is non-null, because the previous branch catches
            // null.
            key !in activeProfile.params -> addDiagnostic(
                lineStart,
                range,
                "Active profile \"${activeProfile.name}\" has no key \"$key\". Import a profile that has it (use(@profile.<profile>)) or add it.",
                DiagnosticSeverity.Warning,
            )
        }
    }

    private fun addDiagnostic(
        lineStart: Int,
        range: IntRange,
        message: String,
        severity: DiagnosticSeverity = DiagnosticSeverity.Error,
    ) {
        diagnostics.add(
            Diagnostic(
                range = (lineStart + range.first) until (lineStart + range.last + 1),
                severity = severity,
                message = message,
            ),
        )
    }
}
