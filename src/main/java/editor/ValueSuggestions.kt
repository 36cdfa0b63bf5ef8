package editor

/** Quoted on-screen values (texts, ids, test tags) for selector arguments. */
class ValueSuggestions(private val data: DsProjectData) {

    /** The project's distinct values of [kind], each as an escaped, quoted string. */
    fun suggestQuotedValues(kind: SemanticTarget, replace: IntRange): List<CompletionItem> =
        valuesOf(data, kind).distinct().map { value ->
            CompletionItem(
                label = "\"$value\"",
                detail = kind.description,
                description = "",
                insertText = "\"${StringEscaper.escape(value)}\"",
                replace = replace,
                type = TokenType.TEXT,
            )
        }

    /**
     * Neither function reads the instance's data, so both can be used without a ValueSuggestions.
     */
    companion object {
        /** The value kind a selector call takes: `text` → TEXT, `id` → ID, `testTag` → TEST_TAG; null otherwise. */
        fun kindOf(call: DsCallSite): SemanticTarget? = when (call.name) {
            "text" -> SemanticTarget.TEXT
            "id" -> SemanticTarget.ID
            "testTag" -> SemanticTarget.TEST_TAG
            else -> null
        }

        /** The raw values of [kind] in [data], in project order. */
        fun valuesOf(data: DsProjectData, kind: SemanticTarget): List<String> = when (kind) {
            // Values are returned as stored and may repeat. suggestQuotedValues deduplicates them,
            // shows each raw in the label and escapes it only in insertText.
            SemanticTarget.TEXT -> data.screenTexts
            SemanticTarget.ID -> data.screenIds
            SemanticTarget.TEST_TAG -> data.screenTestTags
        }
    }
}
