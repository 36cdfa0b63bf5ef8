/*
 * Checks the editor's catalog logic directly, without composing any UI. It covers fuzzy ranking,
 * nearest-name suggestions, completion items for each caret context, how an accepted item is
 * spliced into the text, and signature help and hover titles. Each context case writes a document
 * with a `|` marking the caret, strips the marker, and asks SignatureSource's document for results
 * at that offset.
 */
package editor

import org.junit.Assert.assertEquals
import org.junit.Test

/** Ranking, closest names, completion contexts and signature help (jobs 10-12, 14). */
class CatalogRulesTest {
    /**
     * Two flow units are loaded. The function settings are rebuilt so that `pay` alone gets the
     * `payments` scope, while `login` stays unscoped.
     */
    private val project = testProject(
        EditorUnit("auth.flow", "A", "fun login(user: String, password: String) {\n}\n"),
        EditorUnit("pay.flow", "P", "fun pay(method: String) {\n}\n"),
    ).let { p -> p.copy(functions = EditorSettings(p.functions.functions().map { if (it.name == "pay") it.copy(scope = "payments") else it })) }

    /** The document of [marked] without its `|`, and the offset of the `|`. */
    private fun at(marked: String) = SignatureSource(project).entryFor(marked.replace("|", "")) to marked.indexOf('|')

    /**
     * Keeps the labels in the order they are returned, so the assertions check ranking as well as
     * membership.
     */
    private fun labels(marked: String) = at(marked).let { (doc, off) -> doc.suggestionsAt(off).map { it.label } }

    /**
     * The items differ only in label, which is all the ranking cases compare.
     */
    private fun item(label: String) = CompletionItem(label, "", "", label, 0..0, TokenType.COMMAND)

    @Test
    fun rankingPutsPrefixesFirstThenHumpsThenLooserMatches() {
        val items = listOf("sxtxa", "stack", "tXa", "typeAll", "Tab", "@tally", "zzz", "tap").map(::item)
        // For `ta`, the expected order is: `@tally`, `tap` and `Tab` first; then `typeAll` and
        // `tXa`; then `stack` and `sxtxa`. `zzz` is left out entirely.
        assertEquals(listOf("@tally", "tap", "Tab", "typeAll", "tXa", "stack", "sxtxa"), FuzzyMatcher.rankMatches(items, "ta").map { it.label })
        // An empty query keeps every item, in its given order.
        assertEquals(items, FuzzyMatcher.rankMatches(items, ""))
    }

    @Test
    fun closestMatchesAreNearestFirstWithinTheLimit() {
        val names = listOf("tap", "type", "back", "swipe", "doubleTap", "tpa")
        // `tpa` itself is in the list yet is not returned, so the query's own name is never
        // offered back. `type` is two edits away.
        assertEquals(listOf("tap", "type"), FuzzyMatcher.closestMatches("tpa", names)) // a swap is one edit
        // When nothing falls within the limit, the result is empty rather than the nearest name
        // anyway.
        assertEquals(emptyList<String>(), FuzzyMatcher.closestMatches("xyzzy", names))
        // Ties go by name, and at most three are kept: `tpa` (also 2 edits) is left out.
        assertEquals(listOf("bat", "tap", "back"), FuzzyMatcher.closestMatches("bap", names + "bat" + "bap"))
        // `dubbleTapp` is three edits from `doubleTap`, and the longer query still allows that
        // many.
        assertEquals(listOf("doubleTap"), FuzzyMatcher.closestMatches("dubbleTapp", names)) // limit grows with length
    }

    @Test
    fun eachContextOffersItsOwnKindOfItems() {
        assertEquals("all", labels("launchApp(permissions = args(|))").last())
        // A permission already set in the same `args(...)` is not offered again.
        assertEquals(false, "camera" in labels("launchApp(permissions = args(camera = true, |))"))
        assertEquals(listOf("true", "false"), labels("launchApp(permissions = args(camera = |))"))
        assertEquals(listOf("down", "up"), labels("scrollTo(\"x\", direction = |)"))
        // single() requires exactly one suggestion here. It inserts `args()` with the caret offset
        // at 5, between the parentheses.
        val args = at("launchApp(permissions = |)").let { (doc, off) -> doc.suggestionsAt(off).single() }
        assertEquals("args()" to 5, args.insertText to args.caretOffset)
        assertEquals(listOf("text", "id"), labels("tap(|)").take(2))
        // A string argument is completed from screen texts that start with the typed `S`.
        assertEquals(listOf("Sign in", "Search"), labels("tap(\"S|\")"))
        assertEquals(listOf("user", "password", "profile.prod.user", "profile.prod.password", "profile.staging.user", "shop.thanks"), labels("type(@|)"))
        assertEquals(listOf("profile.prod", "profile.staging"), labels("use(|)"))
        // Inside `${`, only the val declared above is offered.
        assertEquals(listOf("total"), labels("val total = 3\ntap(\"\${|\")"))
        assertEquals(emptyList<String>(), labels("fun draft(x: String)\nretry {\n    tap(\"\$|\")\n}")) // no body, no scope
        assertEquals(listOf("allowed", "denied"), labels("if (permission(\"camera\") == |)"))
        // `cart.db`, already passed to keepFiles, is not offered again.
        assertEquals(listOf("prefs.xml"), labels("launchApp(\"com.shop\").keepFiles(\"cart.db\", \"|\")"))
        assertEquals(listOf("clearState", "keepFiles"), labels("launchApp(\"com.shop\").|").filter { it.startsWith("c") || it.startsWith("k") })
        assertEquals("payments", labels("paym|").first())
        // After the `payments.` prefix, only functions in that scope are listed.
        assertEquals(listOf("pay"), labels("payments.|"))
        assertEquals("login", labels("log|").first())
        assertEquals("else", labels("if (visible(\"x\")) {\n} |").first())
        assertEquals("onError", labels("retry {\n    |\n}").last())
    }

    @Test
    fun acceptedItemKeepsAnExistingParenthesis() {
        val tap = CompletionItem("tap", "", "", "tap(\"\")", 0..2, TokenType.COMMAND, caretOffset = 5)
        // The range 0..2 covers `tpa`, so the replacement ends at 3. Because a `(` already
        // follows, only the label is inserted and the caret stops after the name.
        assertEquals(ReplacementInfo(0, 3, "tap", 3), buildReplacement("tpa(\"OK\")", tap))
        // With no parenthesis following, the full `tap("")` is inserted, and caretOffset 5 puts
        // the caret between the quotes.
        assertEquals(ReplacementInfo(0, 3, "tap(\"\")", 5), buildReplacement("tpa", tap))
    }

    @Test
    fun signatureMarksTheSubjectThenTheNamedOptionAndDocsNameTheirTarget() {
        // Cuts the active parameter's range out of the signature label. It returns null when no
        // parameter is active.
        fun active(marked: String) = at(marked).let { (doc, off) -> doc.signatureHelpAt(off)!!.let { s -> s.parameters.getOrNull(s.active)?.let { s.label.substring(it) } } }
        assertEquals("target: Element | Point", active("tap(|)"))
        // Past the subject, with no option named yet, no parameter is active.
        assertEquals(null, active("tap(\"OK\", |)"))
        assertEquals("repeat: Int = 1", active("tap(\"OK\", repeat = |)"))
        assertEquals("permission = Boolean, …", active("launchApp(permissions = args(|))"))
        // Project functions get signature help too, and `password =` selects the second parameter
        // by name.
        assertEquals("password: String", active("login(\"a\", password = |)"))

        fun docs(marked: String) = at(marked).let { (doc, off) -> doc.hoverAt(off)!!.title }
        // Hover titles use the prose argument form, while signature labels use typed names.
        assertEquals("tap(element or point(x, y))", docs("t|ap(\"OK\")"))
        assertEquals("repeat = whole number", docs("tap(\"OK\", rep|eat = 2)"))
        assertEquals("login(user: String, password: String)", docs("lo|gin(\"a\", \"b\")"))
    }
}
