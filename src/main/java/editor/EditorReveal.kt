/*
 * Pairs a document key with a line; as a data class, equality compares both fields.
 */
package editor

data class EditorReveal(
        val documentKey: Any,
        val line: Int
)
