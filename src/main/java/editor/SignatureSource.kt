/*
 * Hands out a DsDocument for source text, reusing the last one when the source is equal and
 * building the settings symbol index lazily, only once.
 */
package editor

class SignatureSource(val settings: DsProjectData = DsProjectData()) {
    @Volatile
    private var cachedResult: DsDocument? = null
    private val settingsMap: Map<String, List<String>> by lazy {
        SymbolIndexBuilder.buildSymbolIndex(settings)
    }

    fun entryFor(source: String): DsDocument {
        cachedResult?.takeIf { it.source == source }?.let { return it }
        val result = DsDocument(source, settings, settingsMap)
        cachedResult = result
        return result
    }
}
