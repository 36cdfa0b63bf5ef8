package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog

/**
 * Completions drawn from the flow itself and the project: variables and function parameters,
 * `@` params, profiles and translations, app files and on-screen values inside strings.
 */
class ProjectSuggestionProvider(private val tokens: List<Token>, private val data: DsProjectData) {

    /** Parameters of the `fun` enclosing [cursor]. */
    fun parameterSuggestions(replace: IntRange, cursor: Int): List<CompletionItem> =
        ParamScopeResolver.findEnclosingFunctionParams(tokens, cursor).map { (name, type) ->
            variableItem(name, if (type.isEmpty()) name else "$name: $type", "Parameter of the enclosing function", name, replace)
        }

    /** Names of the `val`s declared before [cursor], then the enclosing function's parameters. */
    fun variableSuggestionsAt(replace: IntRange, cursor: Int): List<CompletionItem> =
        variableNames(cursor).map { (name, detail) -> variableItem(name, detail, "A value of this flow", name, replace) }

    /** The same names for a `$name` / `${name}` reference; the replace range starts at `$`. */
    fun variableSuggestions(seg: Segment.Variable, cursor: Int): List<CompletionItem> {
        val string = tokens.firstOrNull { it.start <= seg.replace.first && seg.replace.first < it.end }
        // A `}` already typed after the name is kept, so the insert leaves it out.
        val closed = string?.text?.getOrNull(seg.replace.last + 1 - string.start) == '}'
        return variableNames(cursor).map { (name, detail) ->
            val insert = if (!seg.braced) "\$$name" else if (closed) "\${$name" else "\${$name}"
            variableItem(name, detail, "A value of this flow", insert, seg.replace)
        }
    }

    /** Inside a string: app file names in `keepFiles`, otherwise on-screen values of the argument's kind. */
    fun completeValue(seg: Segment.InString): List<CompletionItem> {
        if (isKeepFilesLaunch(seg)) {
            return fileCompletions(data.appFiles, seg.prefix, siblingArgumentTexts(tokens, seg.replace.first), seg.replace)
        }
        val kind = resolveKind(seg) ?: return emptyList()
        return ValueSuggestions.valuesOf(data, kind).distinct().map { value ->
            CompletionItem(value, kind.description, "", StringEscaper.escape(value), seg.replace, TokenType.TEXT)
        }
    }

    /**
     * After `@`: the active profile's keys, every `profile.<name>.<key>` and the translation keys.
     * The replace range starts at `@`; labels carry no `@`.
     */
    fun completeQuery(seg: Segment.Param): List<CompletionItem> {
        val active = data.activeParamProfile
        val own = active?.params.orEmpty().map { (key, value) ->
            CompletionItem(key, value.ifEmpty { "param" }, "Param of the active profile ${active?.name}", "@$key", seg.replace, TokenType.PARAM)
        }
        val profiles = data.paramProfiles.flatMap { profile ->
            profile.params.map { (key, value) ->
                val path = "profile.${profile.name}.$key"
                CompletionItem(path, value.ifEmpty { "param" }, "Param $key of profile ${profile.name}", "@$path", seg.replace, TokenType.PARAM)
            }
        }
        val translations = data.translations?.profiles.orEmpty().flatMap { app ->
            app.defs.map { def ->
                val path = "${app.namespace}.${def.key}"
                val shown = app.activeLanguage?.let { def.translations[it] } ?: def.translations.values.firstOrNull()
                val docs = def.translations.entries.joinToString("\n") { (lang, text) -> "$lang: $text" }
                CompletionItem(path, shown ?: app.name, docs.ifEmpty { "Translation of ${app.name}" }, "@$path", seg.replace, TokenType.TRANSLATION)
            }
        }
        return own + profiles + translations
    }

    /** The first argument of `use(`: each profile as `@profile.<name>`. */
    fun profileSuggestions(replace: IntRange): List<CompletionItem> =
        data.paramProfiles.map { profile ->
            val keys = profile.params.keys.joinToString(", ")
            CompletionItem("profile.${profile.name}", "profile", "Params: ${keys.ifEmpty { "none" }}", "@profile.${profile.name}", replace, TokenType.PARAM)
        }

    /**
     * The value kind of the string's argument: TEXT for an `element` option; for a first argument,
     * the selector's kind, or TEXT for element queries and commands with an element subject.
     */
    fun resolveKind(seg: Segment.InString): SemanticTarget? {
        val call = seg.call ?: return null
        val command = if (call.modifier) null else DsCatalog.commands.firstOrNull { it.name == call.name }
        if (seg.option != null) {
            val option = (command?.options.orEmpty() + DsCatalog.commonOptions).firstOrNull { it.name == seg.option }
            return if (option?.type == "element") SemanticTarget.TEXT else null
        }
        if (call.argIndex != 0) return null
        ValueSuggestions.kindOf(call)?.let { return it }
        val isText = !call.modifier && (call.name in DsKeywords.ELEMENT_QUERIES || command?.let { CompletionProvider.hasElementSubject(it) } == true)
        return if (isText) SemanticTarget.TEXT else null
    }

    /** `val` names declared before [cursor] (detail "val"), then the enclosing fun's parameters. */
    private fun variableNames(cursor: Int): List<Pair<String, String>> {
        val vals = tokens.indices
            .filter { i -> tokens[i].kind == TokenKind.IDENTIFIER && tokens[i].text == "val" && tokens[i].end <= cursor }
            .mapNotNull { i -> tokens.getOrNull(i + 1)?.takeIf { it.kind == TokenKind.IDENTIFIER && it.end < cursor }?.text }
            .map { it to "val" }
        val params = ParamScopeResolver.findEnclosingFunctionParams(tokens, cursor).map { (name, type) -> name to if (type.isEmpty()) "parameter" else "$name: $type" }
        return (vals + params).distinctBy { it.first }
    }

    private fun variableItem(label: String, detail: String, documentation: String, insert: String, replace: IntRange) =
        CompletionItem(label, detail, documentation, insert, replace, TokenType.VARIABLE)
}
