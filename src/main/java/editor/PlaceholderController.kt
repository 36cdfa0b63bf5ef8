/*
 * Runs a rename over a set of editor files, with the shared editorState.rename as the only state
 * between calls. startRename finds the function at the caret, counts its calls across all files
 * and publishes a RenameView. submitInput works only while that view is set. It either returns a
 * message with quoted file ids swapped for file names, or writes the new sources and clears the
 * view. Every file map is built from stored sources, except the active file, which is read live
 * from the text field.
 */
package editor

import androidx.compose.ui.unit.IntOffset

class PlaceholderController(
    private val editorState: EditorState2,
    private val provider: SignatureSource,
    private val valueSupplier: () -> EditorFileState?,
    private val activeKeySupplier: () -> Any?,
    private val onReplace: (String, Int) -> Unit
) {
    fun startRename(caret: Int, anchor: IntOffset): Boolean {
        val state = valueSupplier() ?: return false
        val text = currentText()
        val function = FunctionLookup.find(text, caret, settings()) ?: return false

        val matches = FunctionLookup.findCalls(function, buildValueMap(state), settings())


        editorState.rename.value = RenameView(
            function = function,
            anchor = anchor,
            calls = matches.size,
            units = matches.map { it.key }.distinct().size
        )
        return true
    }

    fun submitInput(input: String): String? {
        val pending = editorState.rename.value ?: return null
        val state = valueSupplier() ?: return null

        val result = ReplaceResolver.resolve(
            function = pending.function,
            input = input.trim(),
            files = buildValueMap(state),
            limits = settings()
        )

        // A Text result leaves rename.value set, so the view stays open and the user can submit
        // again.
        if (result is ReplaceResult.Text) {
            return replacePlaceholders(result.value, state)
        }

        val values = (result as ReplaceResult.Values).value
        val activeKey = activeKeySupplier()
        // The active file goes through onReplace with a kept cursor position. The others go
        // through state.onRename.
        values.forEach { (key, value) ->
            if (key == activeKey) onReplace(value, computeCursorPosition(currentText(), value))
            else state.onRename(key, value)
        }
        editorState.rename.value = null
        return null
    }

    fun clear() {
        editorState.rename.value = null
    }

    private fun currentText() =
        editorState.textFieldValue.value.text

    private fun settings() =
        provider.settings.functions

    internal fun buildValueMap(state: EditorFileState): Map<String, String> {
        val activeKey = activeKeySupplier()
        return state.files.associate { file ->
            file.id to if (file.id == activeKey) currentText() else file.source
        }
    }

    private fun replacePlaceholders(template: String, state: EditorFileState): String {
        var result = template
        state.files.forEach { result = result.replace("'${it.id}'", "'${it.name}'") }
        return result
    }

    // Keeps the cursor on the same line and column when the text is replaced.
    private fun computeCursorPosition(originalText: String, replacement: String): Int {
        val pos = editorState.textFieldValue.value.selection.start.coerceIn(0, originalText.length)
        val line = originalText.substring(0, pos).count { it == '\n' }
        val col = pos - (originalText.lastIndexOf('\n', pos - 1) + 1)
        val lineStart = replacement.split('\n').take(line).sumOf { it.length + 1 }
        val lineEnd = replacement.split('\n').getOrElse(line) { "" }.length
        return (lineStart + col.coerceAtMost(lineEnd)).coerceAtMost(replacement.length)
    }
}
