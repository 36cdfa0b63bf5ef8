package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog
import ge.devtool.app.e2e.engine.ds.DsCommandDoc

/** Commands left out of the catalog. */
private val HIDDEN_COMMANDS = setOf("installApp", "uninstallApp")

/**
 * Snapshot of the DS command catalog as flat [CommandEntry]s. Commands in [HIDDEN_COMMANDS] are
 * filtered here. Built once, lazily, from [ge.devtool.app.e2e.engine.ds.DsCatalog.commands].
 * [example] is the doc's example, or the insert form from [CompletionProvider.labelFor] when the
 * doc has none, normalised by [LineIndexer.normalize].
 */
object CommandCatalog {
    // Built on first access, so later DsCatalog changes are not seen.
    val commands: List<CommandEntry> by lazy {
        DsCatalog.commands.filter { it.name !in HIDDEN_COMMANDS }.map { doc ->
            CommandEntry(
                name = doc.name,
                description = doc.description,
                category = doc.category,
                hint = summarize(doc),
                example = LineIndexer.normalize(doc.example.ifBlank { CompletionProvider.labelFor(doc).first }),
            )
        }
    }

    private fun summarize(doc: DsCommandDoc): String {
        // Only the subject's first word is kept; a null or blank subject adds nothing.
        val subj = doc.subject?.substringBefore(' ')?.takeIf { it.isNotBlank() }
        val opts = doc.options.map { it.name }.filter { !it.startsWith("<") }
        // E.g. subject "text foo" with options timeout and <x> gives "text · timeout"; with
        // neither, "—".
        return listOfNotNull(subj).plus(opts).joinToString(" · ").ifEmpty { "—" }
    }
}
