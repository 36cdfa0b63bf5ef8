package editor

/** The project's translations: one [TranslationApp] per `@namespace.key` prefix. */
data class EditorScrollPosition(val profiles: List<TranslationApp>) {
    /**
     * Returns the first profile when two share a namespace, and null when none matches.
     */
    fun findProfile(prefix: String): TranslationApp? = profiles.firstOrNull { it.namespace == prefix }
}

/** One app's translations; [entries] lists its languages and [defs] its keys. */
data class TranslationApp(
    val name: String,
    val namespace: String,
    val entries: List<TranslationLanguage>,
    val activeLanguage: String?,
    val defs: List<TranslationDef>,
)

data class TranslationLanguage(val language: String)

/** One key with its text per language. */
data class TranslationDef(val key: String, val translations: Map<String, String>)
