/*
 * Routes each Compose key event through an ordered chain of checks, each of which either consumes
 * the event by returning true or lets it fall to the next. Popups are closed first, then the
 * quick-fix list is navigated, then shortcuts for undo, redo, the find, replace and go-to-line
 * bars, docs, navigation, rename, zoom and the structure view are tried. After those come the
 * completion popup and signature help, and anything still unconsumed goes to handleKeyEvent along
 * with the current text and the format and edit callbacks. Every popup and bar is shown or hidden
 * through fields on EditorState2, which other code reads.
 */
package editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own and only reads and writes the shared EditorState2 or calls the
 * injected controllers and callbacks.
 */
class EditorKeyHandler(private val state: EditorState2, private val suggestion: SuggestionController, private val schema: SchemaDocsController, private val measure: EditorMeasureContext, private val onApplyEdit: (TextFieldValue, Boolean) -> Unit, private val onFormat: () -> Unit, private val onUndo: () -> Unit, private val onRedo: () -> Unit, private val onApplyQuickFix: (QuickFix) -> Unit, private val onShowQuickFixes: () -> Unit, private val onShowDocs: () -> Unit, private val onGoToDeclaration: () -> Unit, private val onFindUsages: () -> Unit, private val onStartRename: () -> Unit) {
    /**
     * The order of the checks below decides precedence: an earlier match returns before a later
     * one is tested, so Escape closes the value tooltip before the docs hover, the signature help
     * or the completion list.
     */
    @Suppress("ReturnCount", "LongMethod", "CyclomaticComplexMethod")
    fun onKeyEvent(e: KeyEvent): Boolean {
        // Meta and Ctrl count as the same modifier, so each Ctrl shortcut also works with Meta.
        val isCtrl = e.isMetaPressed || e.isCtrlPressed
        // Runs on every event, key-up included, before any early return, so ctrlHeld follows the
        // modifier even when the event is consumed.
        state.ctrlHeld.value = isCtrl

        // Dismiss popup on Escape
        if (state.valueTooltip.value != null && e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
            state.valueTooltip.value = null
            return true
        }
        // Dismiss context menu on Escape
        if (state.docsHover.value != null && e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
            state.docsHover.value = null
            return true
        }

        // While the quick-fix list is visible, only Escape, the arrows and Enter are consumed
        // here, and any other key falls through to the checks below.
        if (state.quickFixesVisible.value && e.type == KeyEventType.KeyDown) {
            val seg = state.quickFixDiagnostic.value
            // A null diagnostic gives an empty list, so the arrows still consume the key but leave
            // the index unchanged.
            val fixes = seg?.fixes ?: emptyList()
            when (e.key) {
                Key.Escape -> {
                    state.quickFixesVisible.value = false
                    state.quickFixDiagnostic.value = null
                    state.quickFixIndex.value = 0
                    return true
                }
                Key.DirectionDown -> {
                    if (fixes.isNotEmpty()) {
                        // Wraps around: with 3 fixes, index 2 moves to 0.
                        state.quickFixIndex.value =
                            (state.quickFixIndex.value + 1) % fixes.size
                    }
                    return true
                }
                Key.DirectionUp -> {
                    if (fixes.isNotEmpty()) {
                        // Adding the size keeps the dividend non-negative, because Kotlin's %
                        // keeps the sign of the dividend: with 3 fixes, index 0 gives (0 - 1 + 3)
                        // % 3 = 2.
                        state.quickFixIndex.value =
                            (state.quickFixIndex.value - 1 + fixes.size) % fixes.size
                    }
                    return true
                }
                Key.Enter -> {
                    // getOrNull skips an index outside the list, and the list stays open here.
                    fixes.getOrNull(state.quickFixIndex.value)?.let { onApplyQuickFix(it) }
                    return true
                }
            }
        }

        if (e.type == KeyEventType.KeyDown && e.isAltPressed && !isCtrl && !e.isShiftPressed && e.key == Key.Enter) {
            val tfv = state.textFieldValue.value
            // The anchor is measured before onShowQuickFixes runs, so the action can place its UI at the
            // caret.
            state.quickFixAnchor.value =
                measure.measureLine(
                    tfv.text,
                    tfv.selection.start,
                    state.fieldOrigin.value
                )
            onShowQuickFixes()
            return true
        }

        // Shift tells the two Z shortcuts apart: without it Ctrl+Z undoes, and with it the same
        // keys redo.
        if (e.type == KeyEventType.KeyDown && isCtrl && e.key == Key.Z && !e.isShiftPressed) {
            onUndo()
            return true
        }
        if (e.type == KeyEventType.KeyDown && isCtrl && e.key == Key.Z && e.isShiftPressed) {
            onRedo()
            return true
        }

        if (e.type == KeyEventType.KeyDown && isZoomModifier(e)) {
            when (e.key) {
                // F and R both open the find bar, with replace off and on respectively, and both
                // hide the go-to-line bar.
                Key.F -> {
                    state.findBarVisible.value = true
                    state.showReplace.value = false
                    state.goToLineVisible.value = false
                    return true
                }
                Key.R -> {
                    state.findBarVisible.value = true
                    state.showReplace.value = true
                    state.goToLineVisible.value = false
                    return true
                }
                Key.L -> {
                    state.goToLineVisible.value = true
                    state.findBarVisible.value = false
                    // The L mode shows the go-to-line bar and hides the find bar, the opposite of F and R.
                    state.showReplace.value = false; return true
                }
                Key.Q -> { onShowDocs(); return true }
                // Hands the current text value to the schema controller.
                Key.P -> { schema.onSelectionChanged(state.textFieldValue.value); return true }
            }
        }
        if (e.type == KeyEventType.KeyDown && e.key == Key.F1) {
            onShowDocs()
            return true
        }
        if (e.type == KeyEventType.KeyDown && isCtrl && e.key == Key.B) {
            onGoToDeclaration()
            return true
        }
        if (e.type == KeyEventType.KeyDown && e.isShiftPressed && e.key == Key.F6) {
            onStartRename()
            return true
        }
        if (e.type == KeyEventType.KeyDown && e.isAltPressed && e.key == Key.F7) {
            onFindUsages()
            return true
        }
        // Tested only after every shortcut above has failed to match, and onZoomKey decides
        // whether the key is consumed.
        if (e.type == KeyEventType.KeyDown && isCtrl && onZoomKey(e.key)) {
            return true
        }
        // The `=`, `+`, `-` or `0` that the window types for a zoom shortcut is not text.
        if (isCtrl && e.type == KeyEventType.Unknown && e.utf16CodePoint.toChar() in "=+-0") return true
        // Nor is the `/` typed for Ctrl+/ (comment) or the `F` typed for Shift+Alt+F (format).
        if (isCtrl && e.type == KeyEventType.Unknown && e.utf16CodePoint == '/'.code) return true
        if (e.isAltPressed && e.isShiftPressed && e.type == KeyEventType.Unknown && e.utf16CodePoint == 'F'.code) return true

        if (e.type == KeyEventType.KeyDown && isCtrl && e.key == Key.F12) {
            val barOffset = state.fieldOrigin.value
            // Places the structure view 12 dp below the text origin: an origin of (10, 40) at
            // density 2 gives (10, 64).
            state.structureAnchor.value = IntOffset(
                barOffset.x,
                barOffset.y + with(measure.density) { 12.dp.toPx() }.toInt()
            )
            state.structureVisible.value = true
            return true
        }
        // Runs after the shortcuts, so a shortcut such as Ctrl+Z still acts while the completion
        // list is open.
        if (handleSuggestionKey(e)) return true

        // Escape reaches this check only when handleSuggestionKey did not consume it, which means
        // the completion list was empty.
        if (state.signatureHelp.value != null && e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
            schema.dismiss()
            return true
        }

        // The space that the window types for Ctrl+Space is not text.
        if (isCtrl && e.type == KeyEventType.Unknown && e.utf16CodePoint == ' '.code) return true
        // Asks for suggestions as an explicit request, not as a reaction to typing.
        if (e.type == KeyEventType.KeyDown && (e.isMetaPressed || e.isCtrlPressed) && e.key == Key.Spacebar) {
            suggestion.updateSuggestions(
                state.textFieldValue.value,
                explicitRequest = true,
                typed = false
            )
            return true
        }
        // Every event no check above consumed, plain typing included, ends up here.
        return handleKeyEvent(
            e,
            state.textFieldValue.value,
            { onFormat() },
            { v, s -> onApplyEdit(v, s) }
        )
    }

    /**
     * Consumes a key only while the completion list is non-empty, and only for Escape, the arrows,
     * Enter and Tab.
     */
    @Suppress("LongMethod", "ReturnCount", "CyclomaticComplexMethod")
    private fun handleSuggestionKey(e: KeyEvent): Boolean {
        val suggestionList = state.completionItems.value
        // With an empty list, Escape still clears suggestions but returns false, so the
        // signature-help check can also see it.
        if (suggestionList.isEmpty() && e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
            suggestion.clearSuggestions()
        }
        if (suggestionList.isNotEmpty() && e.type == KeyEventType.KeyDown) {
            // Shift+Enter dismisses the popup and lets the key fall through
            if (isShiftEnterPressed(e)) {
                suggestion.clearSuggestions()
                return false
            }
            when (e.key) {
                Key.Escape -> { suggestion.clearSuggestions(); return true }
                Key.DirectionDown -> {
                    // The index wraps the same way as in the quick-fix list: the last item moves
                    // to the first.
                    state.completionIndex.value =
                        (state.completionIndex.value + 1) % suggestionList.size
                    return true
                }
                Key.DirectionUp -> {
                    state.completionIndex.value =
                        (state.completionIndex.value - 1 + suggestionList.size) % suggestionList.size
                    return true
                }
                // Enter and Tab both accept the selected item.
                Key.Enter, Key.Tab -> { suggestion.applySuggestion(); return true }
                else -> {}
            }
        }
        return false
    }
}
