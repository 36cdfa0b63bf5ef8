/*
 * Turns a cursor offset into completion items, a semantic target or app ids. Each public call
 * re-runs CompletionResolver on the same source, tokens and ranges to classify the cursor into a
 * Segment. suggest dispatches that segment to one of three helpers, all built once from the same
 * project data, and ranks the merged items against the segment prefix with FuzzyMatcher. Each item
 * carries an insert text, a replace range and a caret offset counted from the start of the insert
 * text; the companion functions work those offsets out from command and member names.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog
import ge.devtool.app.e2e.engine.ds.DsCommandDoc
import ge.devtool.app.e2e.engine.ds.MemberDoc

/**
 * Routes a completion request to the resolver and the suggestion providers
 * that match the segment at the cursor.
 */
class CompletionProvider(
    private val source: String,
    private val steps: List<Token>,
    private val ranges: List<IntRange>,
    private val context: DsProjectData,
) {
    /**
     * Shared by option, argument and expression segments; it supplies command, option and
     * assert-function items.
     */
    private val methodSuggester = SuggestionProvider(context)
    private val rangeSuggester = ProjectSuggestionProvider(steps, context)
    private val literalSuggester = FunctionSuggestionProvider(context.functions, steps)
    fun suggest(cursor: Int): List<CompletionItem> {
        // The segment is recomputed on every call, so results always follow the current source
        // passed to the constructor.
        val c = CompletionResolver(source, steps, ranges).resolve(cursor)
        val raw = when (c) {
            is Segment.Statement -> suggestForIf(c, indentAt(cursor))
            is Segment.Chain -> suggestForStep(c)
            is Segment.Argument -> suggestForArgument(c, cursor)
            is Segment.OptionValue -> methodSuggester.suggestForOption(c) + rangeSuggester.parameterSuggestions(c.replace, cursor)
            is Segment.Expression -> methodSuggester.assertFunctions(c) + rangeSuggester.variableSuggestionsAt(c.replace, cursor)
            is Segment.InString -> rangeSuggester.completeValue(c)
            is Segment.Param -> findCall(c)?.let { suggestForCall(it, c.replace) } ?: rangeSuggester.completeQuery(c)
            is Segment.Variable -> rangeSuggester.variableSuggestions(c, cursor)
            Segment.None -> emptyList()
        }
        // Ranking runs once on the merged list, so items from different helpers compete on the
        // same prefix.
        return FuzzyMatcher.rankMatches(raw, c.prefix)
    }

    private fun findCall(g: Segment.Param): DsCallSite? {
        // Only tokens that end at or before the parameter start are passed in, so the parser sees
        // the call up to the parameter being typed and not beyond it.
        val callSteps = steps.filter { it.end <= g.replace.first }
        // A parsed call that is not a plain `use` call becomes null, so completeQuery handles the
        // parameter instead.
        return CallSiteParser.parseCallSite(source, callSteps, g.replace.first)?.takeIf(::isUseCall)
    }

    private fun isUseCall(call: DsCallSite) =
        call.name == "use" && !call.modifier

    private fun suggestForCall(call: DsCallSite, range: IntRange): List<CompletionItem> =
        if (call.argIndex == 0) rangeSuggester.profileSuggestions(range) else emptyList()

    fun kindAt(cursor: Int): SemanticTarget? {
        return when (val c = CompletionResolver(source, steps, ranges).resolve(cursor)) {
            is Segment.InString -> rangeSuggester.resolveKind(c)
            is Segment.Argument -> if (c.call.argIndex == 0 && c.call.args.isEmpty()) kindOf(c.call) else null
            else -> null
        }
    }

    /** Signature hint for the call whose argument string is at the cursor. */
    fun appIdsAt(cursor: Int): EditorAppIds? {
        val c = CompletionResolver(source, steps, ranges).resolve(cursor)
        // App ids are offered only inside a string that ChainSignatures accepts.
        if (c !is Segment.InString || !isKeepFilesLaunch(c)) return null
        // All steps are passed here, not only those before the cursor.
        return extractAppIds(steps, cursor)
    }

    private fun suggestForArgument(a: Segment.Argument, cursor: Int): List<CompletionItem> {
        val fn = literalSuggester.findFunctionAt(a.call)
        if (fn == null) {
            // distinctBy keeps the first item for each label, so callee items win over parameter
            // items with the same label.
            return (suggestForCallee(a, cursor) + rangeSuggester.parameterSuggestions(a.replace, cursor))
                .distinctBy { it.label }
        }
        return literalSuggester.parameterItems(fn, a.call, a.replace)
    }

    private fun suggestForCallee(a: Segment.Argument, cursor: Int): List<CompletionItem> = when {
        isUseCall(a.call) -> suggestForCall(a.call, a.replace)
        // assertThat also accepts variables, so variable items are added after the command's own
        // items.
        a.call.name == "assertThat" -> methodSuggester.suggestForCommand(a) + rangeSuggester.variableSuggestionsAt(a.replace, cursor)
        else -> methodSuggester.suggestForCommand(a)
    }

    /** Structural semantic type at a first argument. */
    private fun kindOf(call: DsCallSite): SemanticTarget? {
        // A kind from ValueSuggestions takes precedence over the structural check below.
        ValueSuggestions.kindOf(call)?.let { return it }
        // A call counts as text when it is not a modifier and is either a known element query or a
        // catalog command whose subject begins with "element".
        val isText =
            !call.modifier &&
                (
                    call.name in DsKeywords.ELEMENT_QUERIES ||
                        ge.devtool.app.e2e.engine.ds.DsCatalog.commands
                            .firstOrNull { it.name == call.name }
                            ?.let(::hasElementSubject) == true
                )
        return if (isText) SemanticTarget.TEXT else null
    }

    /** Commands, function items and block keywords for a statement position. */
    private fun suggestForIf(h: Segment.Statement, indent: String): List<CompletionItem> {
        val commands = DsCatalog.commands.map { commandSuggestion(it, h.replace, indent) }
        val blocks =
            listOf(
                keywordSuggestion("onError", "Steps that run when the flow fails", h.replace, indent),
                if (h.afterBlock) keywordSuggestion("else", "Steps that run when the condition is false", h.replace, indent) else null,
            ).filterNotNull()
        // Resulting order: `else` (present only after a block), then catalog commands, then
        // top-level function items, then `onError` last.
        return blocks.filter { it.label == "else" } + commands + literalSuggester.topLevelItems(h.replace) + blocks.filter {
            it.label != "else"
        }
    }

    private fun suggestForStep(c: Segment.Chain): List<CompletionItem> {
        val base =
            ge.devtool.app.e2e.engine.ds.DsCatalog
                .args()
                .filter { it.visible }
                .map { toSuggestion(it, c.replace, TokenType.MODIFIER) }
        val typeLocal =
            CompletionItem("type", "type(text)", "Type into the element just tapped", "type(\"\")", c.replace, TokenType.COMMAND, caretOffset = 6)
        return when {
            // This check runs before the fixed roots, so a root the function helper recognises
            // gets its scope items even if it is also one of the names below.
            c.root != null && literalSuggester.isCommandName(c.root) ->
                literalSuggester.itemsForScope(c.root, c.replace)
            c.root == "launchApp" -> suggestStringMethods(c.replace)
            c.root == "tap" -> base + typeLocal
            c.root == "file" -> toSuggestions(DsKeywords.FILE_METHODS, c.replace)
            c.root == "read" -> toSuggestions(DsKeywords.FILE_MEMBERS, c.replace)
            else -> base
        }
    }

    private fun toSuggestions(items: List<MemberDoc>, range: IntRange) =
        items.map { i ->
            val p = i.args.isNotEmpty()
            val ins = if (p) "${i.name}(\"\")" else "${i.name}()"
            // With arguments the caret sits inside the quotes, e.g. `open("")` gets 4 + 2 = 6;
            // without arguments it lands after the closing parenthesis.
            CompletionItem(i.name, ".${i.name}(${i.args})", i.description, ins, range, TokenType.MODIFIER, if (p) i.name.length + 2 else ins.length)
        }

    private fun suggestStringMethods(range: IntRange) =
        StringMethods.all().map { m ->
            CompletionItem(m.name, ".${m.name}(${m.args})", m.description, "${m.name}()", range, TokenType.MODIFIER, m.name.length + 1)
        }

    private fun commandSuggestion(
        doc: ge.devtool.app.e2e.engine.ds.DsCommandDoc,
        range: IntRange,
        indent: String,
    ): CompletionItem {
        // Commands with a subject show `name(subject)`; the rest show just the name.
        val detail = doc.subject?.let { "${doc.name}($it)" } ?: doc.name
        val item =
            when (doc.name) {
                in keywords -> keywordSuggestion(doc.name, doc.description, range, indent, detail)
                "val" -> CompletionItem("val", "val name = value", doc.description, "val ", range, TokenType.KEYWORD)
                else -> {
                    val (insert, cursor) = labelFor(doc)
                    CompletionItem(doc.name, detail, doc.description, insert, range, TokenType.COMMAND, cursor)
                }
            }
        // The catalog example is attached to every command item, whichever branch built it.
        return item.copy(example = doc.example)
    }

    private fun keywordSuggestion(
        name: String,
        description: String,
        range: IntRange,
        indent: String,
        detail: String = "$name { … }",
    ): CompletionItem {
        // The body line is the current indent plus four spaces.
        val pad = "\n$indent    "
        val (label, cursor) =
            when (name) {
                "if" -> "if () {" to 4
                "forEach" -> "forEach(\"\") {" to 9
                else -> "$name {" to (name.length + 2 + pad.length)
            }
        // The snippet closes the block on its own line at the original indent.
        return CompletionItem(name, detail, description, "$label$pad\n$indent}", range, TokenType.KEYWORD, cursor)
    }

    /** The leading whitespace of the line that holds the character before [index]. */
    private fun indentAt(index: Int): String {
        // When no newline precedes the index, lastIndexOf gives -1, so the line starts at 0; the
        // same holds for index 0.
        val lineStart = source.lastIndexOf('\n', index - 1) + 1
        var end = lineStart
        // Only spaces and tabs count as indentation; the scan also stops at the end of the source.
        while (end < source.length && (source[end] == ' ' || source[end] == '\t')) end++
        return source.substring(lineStart, end)
    }

    companion object {
        /** Commands that are inserted as block snippets. */
        private val keywords =
            setOf(
                "if",
                "retry",
                "forEach",
                "onComplete",
            )

        /** How a command label is inserted: bare for subjectless steps without required options; `cmd("")` / `cmd()` per subject. */
        fun labelFor(doc: ge.devtool.app.e2e.engine.ds.DsCommandDoc): Pair<String, Int> {
            if (doc.subject == null) {
                // A subjectless command with any required option gets parentheses, e.g. a name of
                // length 5 yields `name5()` with caret 6; otherwise the bare name with the caret
                // at its end.
                val hasRequired = doc.options.any { it.required }
                return if (hasRequired) "${doc.name}()" to (doc.name.length + 1) else doc.name to doc.name.length
            }
            // Element subjects insert empty quotes and put the caret between them; other subjects
            // put it inside empty parentheses.
            return if (hasElementSubject(doc)) {
                "${doc.name}(\"\")" to (doc.name.length + 2)
            } else {
                "${doc.name}()" to (doc.name.length + 1)
            }
        }

        fun hasElementSubject(doc: DsCommandDoc): Boolean =
            doc.subject?.startsWith("element") ?: false

        fun toSuggestion(
            member: MemberDoc,
            range: IntRange,
            kind: TokenType = TokenType.SELECTOR,
        ): CompletionItem {
            // Arguments are quoted when their description starts with a quote character or is
            // exactly "element".
            val quoted = member.args.startsWith("\"") || member.args == "element"
            val ins = if (quoted) "${member.name}(\"\")" else "${member.name}()"
            val cursor =
                if (quoted) {
                    member.name.length + 2
                } else if (member.args.isEmpty()) {
                    // With no arguments at all the caret goes after the closing parenthesis, since
                    // nothing needs to be typed inside.
                    ins.length
                } else {
                    member.name.length + 1
                }
            return CompletionItem(member.name, "${member.name}(${member.args})", member.description, ins, range, kind, cursor)
        }
    }
}
