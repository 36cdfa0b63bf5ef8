/*
 * Toggles "//" comments on the whole lines under the selection, passing the result to onChange. If
 * all non-blank lines already start with "//", one marker is stripped from each; otherwise "// "
 * goes in at their smallest space indent. Selection ends are then remapped onto the edited text. A
 * block of only blank lines returns false without calling onChange.
 */
package editor

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

fun toggleLineComment(value: TextFieldValue, onChange: (TextFieldValue) -> Unit): Boolean {
    val text = value.text
    val selection = value.selection
    val block = LineBoundsFinder.findLineBounds(text, selection.start, selection.end)
    val original = text.substring(block.start, block.end)
    val lines = original.split('\n')

    val nonBlank = lines.filter { it.isNotBlank() }
    if (nonBlank.isEmpty()) return false

    val allCommented = nonBlank.all { it.trimStart().startsWith("//") }
    // Only spaces count, so a tab-indented line gives 0; the lines "  a" and "    b" become "  //
    // a" and "  //   b".
    val minIndent = nonBlank.minOf { it.takeWhile { ch -> ch == ' ' }.length }

    val newLines: List<String>
    val lineDelta: List<Int>

    if (allCommented) {
        newLines = lines.map { line ->
            if (line.isBlank()) {
                line
            } else {
                // Any whitespace, tabs included, stays in front of the removed marker.
                val indent = line.takeWhile { it.isWhitespace() }
                val body = line.substring(indent.length)
                indent + when {
                    body.startsWith("// ") -> body.removePrefix("// ")
                    body.startsWith("//") -> body.removePrefix("//")
                    else -> body
                }
            }
        }
        // The length change of each line, used by mapOffset to shift offsets.
        lineDelta = lines.map { line ->
            if (line.isBlank()) 0
            else {
                val trimmed = line.trimStart()
                when {
                    trimmed.startsWith("// ") -> -3
                    trimmed.startsWith("//") -> -2
                    else -> 0
                }
            }
        }
    } else {
        newLines = lines.map { line ->
            if (line.isBlank()) line
            else line.substring(0, minIndent) + "// " + line.substring(minIndent)
        }
        lineDelta = lines.map { if (it.isBlank()) 0 else 3 }
    }

    val replaced = newLines.joinToString("\n")
    val newText = text.substring(0, block.start) + replaced + text.substring(block.end)

    // Maps an offset in the old text to the matching offset in the edited text.
    fun mapOffset(offset: Int): Int {
        if (offset <= block.start) return offset
        // Offsets after the block shift by the total length change.
        if (offset >= block.end) return offset + (replaced.length - original.length)
        var rel = offset - block.start
        var acc = 0
        for (i in lines.indices) {
            val len = lines[i].length
            if (rel <= len) {
                // Offsets left of the marker, inserted or removed, do not move; one inside a removed
                // marker goes to its start.
                val shift = if (allCommented || rel >= minIndent) lineDelta[i] else 0
                // The lower bound is the line's indent length, so uncommenting "  // x" maps
                // offset 3 to 3 - 3 = 0, which is raised to 2.
                val col = (rel + shift).coerceIn(minOf(rel, len - lines[i].trimStart().length), newLines[i].length)
                return block.start + acc + col
            }
            // Skip this line and its newline; acc tracks where the matching new line starts.
            rel -= len + 1
            acc += newLines[i].length + 1
        }
        return offset
    }

    val newStart = mapOffset(selection.start)
    val newEnd = mapOffset(selection.end)
    onChange(TextFieldValue(newText, TextRange(newStart, newEnd)))
    return true
}
