/*
 * Immutable record of a label, optional command, indent and source line, compared by value.
 */
package editor

data class StructureNode(val label: String, val command: String?, val indent: Int, val sourceLine: Int)
