package editor

import androidx.compose.ui.unit.IntOffset

/**
 * Navigation for user functions: go to declaration, find usages and opening a usage. A target in
 * another unit goes to the host through [onNavigate] (unit id, 1-based line); the open unit moves
 * its caret itself.
 */
class EditorInputFlags(
    private val editorState: EditorState2,
    private val provider: SignatureSource,
    private val searchController: EditorSearchController,
    private val placeholders: PlaceholderController,
    private val valueSupplier: () -> EditorFileState?,
    private val activeKeySupplier: () -> Any?,
    private val onNavigate: (unitId: String, line: Int) -> Unit,
) {
    /** Go to the declaration of the function at [caret]; on the declaration itself, list its usages. */
    fun goToDeclaration(caret: Int, anchor: IntOffset) {
        val function = FunctionLookup.find(currentText(), caret, settings()) ?: return
        // The declaration is only looked up when the function is declared in the open unit,
        // because its range only means something in this text. For a function in another unit the
        // caret is never treated as on the declaration.
        val declaration = if (function.sourceFile == activeKeySupplier()) FunctionLookup.findDeclaration(function, currentText(), settings()) else null
        // The + 1 lets a caret just past the declaration's last character still count as on it.
        if (declaration != null && caret in declaration.first..declaration.last + 1) {
            showUsages(caret, anchor)
            return
        }
        open(function.sourceFile, function.line)
    }

    /** Open the usages popup for the function at [caret], anchored at [anchor]. */
    fun showUsages(caret: Int, anchor: IntOffset) {
        // Without the project's file state there is nothing to search, so no popup opens.
        val state = valueSupplier() ?: return
        val function = FunctionLookup.find(currentText(), caret, settings()) ?: return
        val calls = FunctionLookup.findCalls(function, placeholders.buildValueMap(state), settings())
        // Each usage shows its unit's name, or the raw unit id when no file has that id.
        editorState.usages.value = UsagesView(
            qualifiedName = function.displayName,
            name = function.name,
            items = calls.map { call ->
                UsageItem(call.key, state.files.firstOrNull { it.id == call.key }?.name ?: call.key, call.line, call.text)
            },
            anchor = anchor,
        )
    }

    /** Open a usage chosen in the popup. */
    fun openUsage(item: UsageItem) = open(item.unitId, item.line)

    private fun open(unitId: String, line: Int) {
        // moveCursorTo takes a 0-based line.
        if (unitId == activeKeySupplier()) searchController.moveCursorTo(line - 1)
        else onNavigate(unitId, line)
    }

    private fun currentText() = editorState.textFieldValue.value.text

    private fun settings() = provider.settings.functions
}
