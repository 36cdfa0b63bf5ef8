/*
 * Turns catalog documentation records into short `name: Type` strings for editor hints. Command
 * and option signatures read the subject, values, allowed values and type phrases, and they
 * translate known phrases through a fixed table. Token and placeholder hints choose a fixed hint
 * from the raw token text, and only the placeholder path searches the catalog.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog
import ge.devtool.app.e2e.engine.ds.DsCommandDoc
import ge.devtool.app.e2e.engine.ds.DsOptionDoc

/**
 * Formats DS documentation metadata into compact type signatures.
 * Parameter hints show `name: Type` — not prose explanations.
 */
object SignatureFormatter {

    /**
     * An unknown type phrase is not an error, because typeLabel falls back to printing the phrase
     * as written.
     */
    private val typeNames = mapOf(
        "text" to "String",
        "list of text" to "List<String>",
        "list" to "List",
        "true or false" to "Boolean",
        "whole number" to "Int",
        "number" to "Number",
        "duration (500ms, 10s)" to "Duration",
        "element" to "Element",
        "word" to "Word",
    )

    fun commandSignature(doc: DsCommandDoc): String? {
        val subject = doc.subject ?: return null
        val label = doc.displayLabel() ?: "value"
        // Branch order matters: "element or point(x, y)" also starts with "element", so it must be
        // tested first, and listed values win over the Boolean subject. Example: label mode with
        // values on and off gives "mode: on | off".
        return when {
            doc.name == "use" -> "profile: Profile"
            subject == "element or point(x, y)" -> "target: Element | Point"
            subject.startsWith("element") -> "element: Element"
            doc.values.isNotEmpty() -> "$label: ${doc.values.joinToString(" | ")}"
            subject == "true or false" -> "enabled: Boolean"
            else -> "$label: String"
        }
    }

    /**
     * Example: option timeout of type "duration (500ms, 10s)" with default 10s gives "timeout:
     * Duration = 10s".
     */
    fun optionSignature(doc: DsOptionDoc): String {
        val type = typeLabel(doc)
        val default = doc.default?.let { " = $it" } ?: ""
        return "${doc.name}: $type$default"
    }

    /** Single compact label for an argument doc. */
    fun argumentHints(doc: ArgsDoc): List<String> = listOf(doc.displayLabel())

    /** Entry hints for `permissions` or for the name of an `args(...)` option. */
    fun placeholderHints(token: String?): List<String>? = when {
        token == null -> null
        token == "permissions" -> listOf("permission = Boolean, …")
        // This searches the options of every catalog command on each call.
        findArgsOption(token) != null -> listOf("name = String, …")
        else -> null
    }

    /** First catalog option with the given name whose type is `args(...)`. */
    fun findArgsOption(name: String): DsOptionDoc? =
        DsCatalog.commands
            .flatMap { it.options }
            .firstOrNull { it.name == name && it.type.startsWith("args(") }

    fun tokenHints(token: String): List<String> = when {
        token.isEmpty() -> emptyList()
        token == "element" -> listOf("element: Element")
        // Checks run in order, so a quoted token that contains a comma still gets the text hint
        // and not the coordinate pair.
        token.startsWith("\"") -> listOf("text: String")
        token == "0" -> listOf("index: Int")
        token == "permission" -> listOf("permission: Permission")
        token.contains(',') -> listOf("x: Int | Percent", "y: Int | Percent")
        else -> listOf("name: Word")
    }

    private fun typeLabel(doc: DsOptionDoc): String = when {
        doc.allowedValues.isNotEmpty() -> doc.allowedValues.joinToString(" | ")
        doc.type.startsWith("args(") -> "Args"
        else -> typeNames[doc.type] ?: doc.type
    }
}
