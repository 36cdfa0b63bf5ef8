/*
 * Checks two sources of editor diagnostics: the parser's errors, each with a message, a character
 * range and replacement fixes, and the parameter-profile lint in validateParams with its
 * severities. Parser cases go through SignatureSource.entryFor, so they see the project's known
 * functions. Profile cases call validateParams directly with the candidate profiles, the active
 * one and the ranges to skip. The last assertion ties the two together: the editor's own
 * diagnostics keep the warning but not the info.
 */
package editor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parser's messages and fixes, and the parameter-profile lint rules behind diagnostics (job 13-14). */
class ParserRulesTest {
    /**
     * Diagnostics come from a SignatureSource over the given project, as the editor gets them;
     * cases that need extra units or a scope pass their own project.
     */
    private fun diagnostics(text: String, project: DsProjectData = testProject()) =
        SignatureSource(project).entryFor(text).diagnostics

    private fun messages(text: String) = diagnostics(text).map { it.message }

    @Test
    fun eachParserErrorHasItsMessageRangeAndFixes() {
        // "tpa" is close to both tap and type, so two fixes are offered; the range 0..2 covers
        // only the three letters of the name.
        val unknown = diagnostics("tpa(\"OK\")").single()
        assertEquals("unknown command `tpa`" to 0..2, unknown.message to unknown.range)
        assertEquals(listOf("tap", "type"), unknown.fixes.map { it.replacement })
        // tapOn is a known old name, so it gets one fix and a rename message instead of the
        // unknown-command one.
        assertEquals(listOf("tap"), diagnostics("tapOn(\"OK\")").single().fixes.map { it.replacement })
        assertEquals(listOf("`tapOn` is now `tap`"), messages("tapOn(\"OK\")"))
        val option = diagnostics("tap(\"OK\", rpeat = 2)").single()
        assertEquals("tap has no option 'rpeat'. Its options: repeat, timeout, optional", option.message)
        assertEquals(listOf("repeat"), option.fixes.map { it.replacement })
        // A name close to no command still gets a diagnostic, but with an empty fix list.
        assertEquals(emptyList<QuickFix>(), diagnostics("xyzzy()").single().fixes)

        // Only containment is checked here, while the bracket cases below expect exactly one
        // message.
        assertTrue("Unterminated string" in messages("tap(\"OK"))
        assertEquals(listOf("`(` is never closed"), messages("tap(\"OK\""))
        assertEquals(listOf("`{` is never closed"), messages("retry {\n    tap(\"x\")\n"))
        assertEquals(listOf("Unexpected `)`: nothing to close"), messages("tap(\"x\"))"))

        // A well-formed flow with blocks, values, functions and scopes has none.
        val fine = "val n = \"a\"\nif (visible(\"x\")) {\n    tap(\"\$n\")\n} else {\n    back()\n}\n" +
            "onError {\n    login(\"a\")\n}\npayments.pay(\"Visa\")\n"
        val units = listOf(
            EditorUnit("auth.flow", "A", "fun login(user: String) {\n}\n"),
            EditorUnit("pay.flow", "P", "fun pay(method: String) {\n}\n"),
        )
        // pay is moved into the "payments" scope so that payments.pay(...) in the flow resolves;
        // login stays top-level.
        val project = testProject(*units.toTypedArray()).let { p ->
            p.copy(functions = EditorSettings(p.functions.functions().map { if (it.name == "pay") it.copy(scope = "payments") else it }))
        }
        assertEquals(emptyList<Diagnostic>(), diagnostics(fine, project))
    }

    @Test
    fun profileRulesCheckEachKindOfReference() {
        val staging = ParamProfile("staging", mapOf("user" to "tester"))
        // Pairs each result's severity with its message; prodProfile is active unless a case
        // passes another, prod and staging are the candidates, and no ranges are skipped.
        fun lint(text: String, active: ParamProfile? = prodProfile) =
            validateParams(text, listOf(prodProfile, staging), active, emptyList()).map { it.severity to it.message }
        val error = DiagnosticSeverity.Error
        val warning = DiagnosticSeverity.Warning

        // With only an active profile and no import, a missing key is a warning.
        assertEquals(listOf(warning to "Active profile \"staging\" has no key \"password\". Import a profile that has it (use(@profile.<profile>)) or add it."),
            lint("type(@password)", staging))
        assertEquals(listOf(warning to "No param profile gives @user a value here. Import one (use(@profile.<profile>))."),
            lint("type(@user)", null))
        // Only one diagnostic results: the reference after use(@profile.staging) is checked
        // against the imported profile, and there a missing key is an error, not a warning.
        assertEquals(listOf(error to "Imported profile \"staging\" has no key \"password\"."),
            lint("type(@password)\nuse(@profile.staging)\ntype(@password)"))
        assertEquals(listOf(error to "No param profile \"nope\"."), lint("use(@profile.nope)\ntype(@password)"))
        assertEquals(listOf(error to "use needs a param profile, e.g. use(@profile.staging)"), lint("use()"))
        assertEquals(listOf(error to "@profile.prod needs a key, e.g. @profile.prod.username"), lint("type(@profile.prod)"))
        assertEquals(listOf(error to "Param profile \"prod\" has no key \"pin\"."), lint("type(@profile.prod.pin)"))
        // With prod active, type(@pin) yields exactly one diagnostic, of Info severity.
        assertEquals(DiagnosticSeverity.Info, validateParams("type(@pin)", listOf(prodProfile), prodProfile, emptyList()).single().severity)
        // Escaped, glued (an e-mail) and commented-out references are no params.
        assertEquals(listOf(DiagnosticSeverity.Info), lint("type(\"\\@user\")").map { it.first })
        // No profile is active here, so a real reference would warn; the empty result shows that
        // neither the e-mail nor the commented line counts.
        assertEquals(emptyList<Any>(), lint("type(\"anna@shop.com\")\n// type(@pin)", null))
        assertEquals(emptyList<Any>(), validateParams("tap(\"x\") /* @pin */", listOf(prodProfile), prodProfile, listOf(9..19)))

        // The editor shows errors and warnings, not infos.
        val project = testProject().copy(activeParamProfile = staging)
        // Of the two lines, only a single Warning reaches the editor's list.
        assertEquals(listOf(DiagnosticSeverity.Warning), diagnostics("type(@password)\ntype(@pin)", project).map { it.severity })
    }
}
