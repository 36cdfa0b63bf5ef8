/*
 * Builds the completion items the editor offers at the caret, for either a command's argument or
 * an option's value. Both public entry points look at the call being typed and try special cases
 * first: keywords, assertions, permissions and known call sites. Only then do they fall back to
 * the command's entry in DsCatalog. Screen texts and app ids come from the shared DsProjectData,
 * and every item carries the same replace range so the editor swaps the same span of text. The
 * date functions are appended to the condition, assertion and screen-text lists.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog
import ge.devtool.app.e2e.engine.ds.DsCommandDoc
import ge.devtool.app.e2e.engine.ds.DsOptionDoc

internal class SuggestionProvider(private val source: DsProjectData) {

    fun suggestForCommand(
        segment: Segment.Argument,
    ): List<CompletionItem> {
        val call = segment.call
        val replace = segment.replace
        // Nothing has been typed for this command yet
        val untyped = call.argIndex == 0 && call.args.isEmpty()

        val specific = suggestFromRules(segment)
        if (specific != null) {
            // A matching rule decides on its own, even when it produced nothing. Once something
            // has been typed, the rule's items are dropped and an empty list is returned, with no
            // fallback to the command's suggestions.
            return if (untyped) specific else emptyList()
        }

        if (call.isPermissionsSite) {
            return PermissionSuggestions.buildFilteredPermissionItems(call.args, replace)
        }

        // Calls marked as modifiers and unknown command names find no command, so they get no
        // suggestions.
        val command = findCommand(call) ?: return emptyList()

        val permissions = if (call.name == "setPermissions") {
            PermissionSuggestions.buildFilteredPermissionItems(call.args, replace)
        } else emptyList()

        val general = if (untyped) suggestForDoc(command, replace) else emptyList()

        // Order in the result is permission items, then the command's own values, then its
        // options. Options already present in call.args are left out.
        return permissions + general + optionSuggestions(command, call.args, replace)
    }

    // Returns null when no rule applies, so the command's own suggestions are used
    private fun suggestFromRules(segment: Segment.Argument): List<CompletionItem>? {
        val call = segment.call
        val replace = segment.replace

        // The first matching branch wins, so the order matters. For example, a name in
        // conditionKeywords never reaches the assertThat or element branches.
        return when {
            call.name in DsKeywords.conditionKeywords ->
                conditionSuggestions(replace)

            call.name == "assertThat" ->
                assertFunctions(Segment.Expression(segment.prefix, replace))

            call.name == "permission" && !call.modifier ->
                PermissionSuggestions.buildPermissionItems(replace)

            // suggestForReturnType may itself return null, for ArgsDoc.Kind.OTHER, and that null
            // falls through to the command-based suggestions.
            call.findKnownCallSite() != null ->
                suggestForReturnType(call, replace)

            call.name in DsKeywords.ELEMENT_QUERIES || (call.modifier && call.name in DsKeywords.elementFunctions) ->
                screenTextSuggestions(replace)

            else -> {
                // A call with no value kind yields null, which is what lets suggestForCommand use
                // the command documentation.
                val kind = ValueSuggestions.kindOf(call) ?: return null
                ValueSuggestions(source).suggestQuotedValues(kind, replace)
            }
        }
    }

    fun suggestForOption(
        segment: Segment.OptionValue,
    ): List<CompletionItem> {
        val replace = segment.replace

        // These fixed option names are answered before any catalog lookup, so a catalog option
        // with the same name is never consulted.
        when (segment.option) {
            "platform" -> return platforms.map { valueItem(it, "platform", replace) }
            in DsKeywords.appIdKeys -> return appTextSuggestions(replace)
            "permission ==" -> return PermissionSuggestions.buildStateItems(replace)
            else -> {
                // An option naming a known permission, inside setPermissions or a permissions
                // site, is completed with permission actions instead of catalog values.
                if ((segment.call.name == "setPermissions" || segment.call.isPermissionsSite)
                    && PermissionSuggestions.hasPermission(segment.option)
                ) {
                    return PermissionSuggestions.buildActionItems(replace)
                }
            }
        }

        val command = findCommand(segment.call) ?: return emptyList()
        // Command options are searched before the common ones, so a command option shadows a
        // common option of the same name.
        val option = (command.options + DsCatalog.commonOptions)
            .firstOrNull { it.name == segment.option } ?: return emptyList()

        // An "args(" type wins over allowedValues, and allowedValues wins over the boolean and
        // element types.
        return when {
            // The inserted text is "args()" and caretOffset 5 places the caret right after "args(",
            // inside the parentheses.
            option.type.startsWith("args(") -> listOf(
                CompletionItem(
                    label = "args",
                    detail = option.type,
                    description = option.description,
                    insertText = "args()",
                    replace = replace,
                    type = TokenType.VALUE,
                    caretOffset = 5
                )
            )

            option.allowedValues.isNotEmpty() -> option.allowedValues
                .map { valueItem(it, option.name, replace) }

            option.type == "true or false" -> listOf("true", "false")
                .map { valueItem(it, option.name, replace) }

            option.type == "element" -> screenTextSuggestions(replace)

            else -> emptyList()
        }
    }

    private fun suggestForReturnType(call: DsCallSite, replace: IntRange): List<CompletionItem>? {
        // An unknown call site gives an empty list, which stops the fallback, unlike the null
        // returned for OTHER.
        val callSite = call.findKnownCallSite() ?: return emptyList()
        return when (callSite.kind) {
            // App id arguments get the same quoted app ids as app commands.
            ArgsDoc.Kind.APP_ID -> appTextSuggestions(replace)

            ArgsDoc.Kind.BOOLEAN -> listOf("true", "false")
                .map { valueItem(it, call.name, replace) }

            ArgsDoc.Kind.OTHER -> null

            else -> emptyList()
        }
    }

    /**
     * caretOffset counts characters from the start of insertText. For "date(\"dd/MM/yyyy\")" the
     * value 18 puts the caret at its end.
     */
    private fun dateFunctions(replace: IntRange): List<CompletionItem> = listOf(
        CompletionItem(
            label = "date",
            detail = "date(format)",
            description = "The date now, e.g. date(\"dd/MM/yyyy\")",
            insertText = "date(\"dd/MM/yyyy\")",
            replace = replace,
            type = TokenType.VALUE,
            caretOffset = 18
        ),
        CompletionItem(
            label = "day",
            detail = "day()",
            description = "Today's day of the month",
            insertText = "day()",
            replace = replace,
            type = TokenType.VALUE,
            caretOffset = 5
        ),
        CompletionItem(
            label = "month",
            detail = "month()",
            description = "This month's number",
            insertText = "month()",
            replace = replace,
            type = TokenType.VALUE,
            caretOffset = 7
        ),
        CompletionItem(
            label = "year",
            detail = "year()",
            description = "This year",
            insertText = "year()",
            replace = replace,
            type = TokenType.VALUE,
            caretOffset = 6
        )
    )

    /**
     * Gives the query functions an assertion can start with, followed by the date functions. For
     * the query items the caret lands inside the call: after "textOf(" (7 characters) or
     * "numberOf(" (9), and between the quotes of read("") and file("") (6).
     */
    fun assertFunctions(expression: Segment.Expression): List<CompletionItem> {
        val replace = expression.replace
        val query = listOf(
            CompletionItem(
                label = "textOf",
                detail = "textOf(element)",
                description = "The element's text",
                insertText = "textOf()",
                replace = replace,
                type = TokenType.VALUE,
                caretOffset = 7
            ),
            CompletionItem(
                label = "numberOf",
                detail = "numberOf(element)",
                description = "The number in the element's text",
                insertText = "numberOf()",
                replace = replace,
                type = TokenType.VALUE,
                caretOffset = 9
            ),
            CompletionItem(
                label = "read",
                detail = "read(file)",
                description = "The text of a file of the app",
                insertText = "read(\"\")",
                replace = replace,
                type = TokenType.VALUE,
                caretOffset = 6
            ),
            CompletionItem(
                label = "file",
                detail = "file(file).exists()",
                description = "Whether a file of the app is there",
                insertText = "file(\"\").exists()",
                replace = replace,
                type = TokenType.VALUE,
                caretOffset = 6
            )
        )
        return query + dateFunctions(replace)
    }

    /**
     * Lists the visible catalog queries, then the date functions, then each distinct screen text.
     * The label shows the raw text in quotes, while the inserted text is escaped by StringEscaper
     * so it stays a valid string literal.
     */
    fun screenTextSuggestions(replace: IntRange): List<CompletionItem> {
        val queries = DsCatalog.args().filter { it.visible }
            .map { CompletionProvider.toSuggestion(it, replace) }
        val dates = dateFunctions(replace)
        val screen = source.screenTexts.distinct().map { text ->
            CompletionItem(
                label = "\"$text\"",
                detail = "on screen",
                description = "Element with this text",
                insertText = "\"${StringEscaper.escape(text)}\"",
                replace = replace,
                type = TokenType.TEXT
            )
        }
        return queries + dates + screen
    }

    /**
     * Duplicate app ids are dropped before mapping; the label is quoted but unescaped, and the
     * insert text is escaped.
     */
    private fun appTextSuggestions(replace: IntRange): List<CompletionItem> =
        source.appIds.distinct().map { appId ->
            CompletionItem(
                label = "\"$appId\"",
                detail = "app on device",
                description = "",
                insertText = "\"${StringEscaper.escape(appId)}\"",
                replace = replace,
                type = TokenType.TEXT
            )
        }

    /**
     * Chooses one source of values for the command's first argument; the first matching branch
     * wins, so a command with an element subject never gets its listed values.
     */
    private fun suggestForDoc(command: DsCommandDoc, replace: IntRange): List<CompletionItem> =
        when {
            CompletionProvider.hasElementSubject(command) -> screenTextSuggestions(replace)

            command.name in DsKeywords.appCommands -> appTextSuggestions(replace)

            command.values.isNotEmpty() -> command.values
                .map { valueItem(it, command.name, replace) }

            // For "type" the random generators are offered as calls, such as "randomEmail()".
            command.name == "type" -> randomValues.map { (value, desc) ->
                CompletionItem(
                    label = value,
                    detail = "$value()",
                    description = desc,
                    insertText = "$value()",
                    replace = replace,
                    type = TokenType.VALUE
                )
            }

            else -> emptyList()
        }

    /**
     * Combines the command's options with the common options, dropping common ones whose name the
     * command already has so no option appears twice. The list then excludes names in used and
     * names starting with "<".
     */
    private fun optionSuggestions(
        command: DsCommandDoc,
        used: Set<String>,
        replace: IntRange,
    ): List<CompletionItem> =
        (command.options +
                DsCatalog.commonOptions.filter { c -> command.options.none { it.name == c.name } }
                )
            .filter { it.name !in used && !it.name.startsWith("<") }
            .map { optionItem(it, replace) }

    /**
     * Builds an item that inserts "name = " ready for a value. With allowedValues ["ios",
     * "android"] and default "ios", the detail is "name = ios | android" and " (default ios)" is
     * appended to the description. With no allowed values, the detail shows option.type, and a
     * null default adds nothing.
     */
    private fun optionItem(option: DsOptionDoc, replace: IntRange): CompletionItem {
        val values = option.allowedValues.takeIf { it.isNotEmpty() }?.joinToString(" | ")
        val type = values ?: option.type
        val default = option.default?.let { " (default $it)" }.orEmpty()
        return CompletionItem(
            label = option.name,
            detail = "${option.name} = $type",
            description = option.description + default,
            insertText = "${option.name} = ",
            replace = replace,
            type = TokenType.OPTION
        )
    }

    /**
     * Items for a condition keyword, followed by the date functions. Only "platform" has no
     * caretOffset, so the caret stays after "platform == ".
     */
    private fun conditionSuggestions(replace: IntRange): List<CompletionItem> = listOf(
        CompletionItem(
            label = "visible",
            detail = "visible(element)",
            description = "The element is on screen",
            insertText = "visible(\"\")",
            replace = replace,
            type = TokenType.VALUE,
            caretOffset = 9
        ),
        CompletionItem(
            label = "notVisible",
            detail = "notVisible(element)",
            description = "The element is not on screen",
            insertText = "notVisible(\"\")",
            replace = replace,
            type = TokenType.VALUE,
            caretOffset = 12
        ),
        CompletionItem(
            label = "platform",
            detail = "platform == ios",
            description = "The device's platform",
            insertText = "platform == ",
            replace = replace,
            type = TokenType.VALUE
        ),
        CompletionItem(
            label = "permission",
            detail = "permission(camera) == allowed",
            description = "A permission's state",
            insertText = "permission()",
            replace = replace,
            type = TokenType.VALUE,
            caretOffset = 11
        ),
        CompletionItem(
            label = "file",
            detail = "file(file).exists()",
            description = "Whether a file of the app is there",
            insertText = "file(\"\").exists()",
            replace = replace,
            type = TokenType.VALUE,
            caretOffset = 6
        ),
        CompletionItem(
            label = "read",
            detail = "read(file).contains(text)",
            description = "Whether a file of the app holds a text",
            insertText = "read(\"\").contains(\"\")",
            replace = replace,
            type = TokenType.VALUE,
            caretOffset = 6
        ),
    ) + dateFunctions(replace)

    /**
     * A plain value item whose label and inserted text are the same string, with the description
     * left empty.
     */
    private fun valueItem(value: String, detail: String, replace: IntRange): CompletionItem =
        CompletionItem(
            label = value,
            detail = detail,
            description = "",
            insertText = value,
            replace = replace,
            type = TokenType.VALUE
        )

    /**
     * Takes the first catalog command with the call's name, so if two commands share a name the
     * later one is never found.
     */
    private fun findCommand(call: DsCallSite): DsCommandDoc? =
        if (!call.modifier) DsCatalog.commands.firstOrNull { it.name == call.name } else null

    private companion object {

        private val platforms = listOf("ios", "android")

        /**
         * Pairs of generator name and description, used only by suggestForDoc for the "type"
         * command.
         */
        private val randomValues = listOf(
            "randomEmail" to "A random email address",
            "randomName" to "A random person's name",
            "randomNumber" to "A random number",
            "randomText" to "Random text",
        )
    }
}
