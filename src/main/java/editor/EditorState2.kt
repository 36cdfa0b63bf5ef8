/*
 * Holds the state of one editor view: text and selection, scroll position, an undo snapshot,
 * diagnostics, folds, and the visibility, anchors and contents of find, completion, quick-fix and
 * other popups. Most fields are Compose mutable state, so reading them during composition
 * recomposes on change. setText compares the incoming model key with the stored one. The same
 * model keeps a clamped cursor and pushes the text onto the current snapshot. A different model
 * resets the cursor to 0, fetches a snapshot from TextUndoCache for the new key and clears folds.
 */
package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset

/**
 * isSuppressed, pendingEdit, pendingValue, lastText and snapshot are plain properties, so changing
 * only them does not trigger recomposition.
 */
@Stable
class EditorState2(s: String, tco: Any?) {
    /**
     * Compared by equality in setText to detect a switch to another model.
     */
    private val key: MutableState<Any?> = mutableStateOf(tco)
    val scrollState = ScrollState(0)
    var isSuppressed = false
    val textFieldValue = mutableStateOf(TextFieldValue(s))
    var pendingEdit = false
    val selectionHistory = ArrayDeque<TextRange>()
    var pendingValue: TextFieldValue? = null
    /**
     * Looked up by model key; the setter is private, so only setText replaces it.
     */
    var snapshot = TextUndoCache.stateFor(tco, TextFieldValue(s))
        private set
    val diagnostics = mutableStateOf(emptyList<Diagnostic>())
    var lastText: String? = null
        private set
    val foldedPairs = mutableStateOf(emptySet<Pair<Int,Int>>())
    val quickFixesVisible = mutableStateOf(false)
    val quickFixDiagnostic = mutableStateOf<Diagnostic?>(null)
    val quickFixIndex = mutableStateOf(0)
    val quickFixAnchor = mutableStateOf(IntOffset.Zero)
    val structureVisible = mutableStateOf(false)
    val structureAnchor = mutableStateOf(IntOffset.Zero)
    val usages = mutableStateOf<UsagesView?>(null)
    val rename = mutableStateOf<RenameView?>(null)
    val docsHover = mutableStateOf<DsHover?>(null)
    val docsAnchor = mutableStateOf(IntOffset.Zero)
    val findBarVisible = mutableStateOf(false)
    val showReplace = mutableStateOf(false)
    val goToLineVisible = mutableStateOf(false)
    val findQuery = mutableStateOf("")
    val replacement = mutableStateOf("")
    val findOptions = mutableStateOf(FindOptions())
    val currentMatch = mutableStateOf(0)
    val completionItems = mutableStateOf<List<CompletionItem>>(emptyList())
    val completionIndex = mutableStateOf(0)
    val completionAnchor = mutableStateOf(IntOffset.Zero)
    val argsMode = mutableStateOf(false)
    val signatureHelp = mutableStateOf<DsSignature?>(null)
    val signatureAnchor = mutableStateOf(IntOffset.Zero)
    val valueTooltip = mutableStateOf<ValueTooltip?>(null)
    val hoveredSegment = mutableStateOf<Pair<Diagnostic, IntOffset>?>(null)
    val ctrlHeld = mutableStateOf(false)
    val hoveredRunLine = mutableStateOf(-1)
    val fieldOrigin = mutableStateOf(IntOffset.Zero)

    val layoutResult = mutableStateOf<TextLayoutResult?>(null)
    private fun setKey(tco: Any?) {
        key.value = tco
    }

    fun getKey(): Any? {
        return key.value
    }

    /**
     * lastText records which text the diagnostics were computed for.
     */
    fun updateTextAndDiagnostics(tx: String, lst: List<Diagnostic>) {
        lastText = tx
        diagnostics.value = lst
    }

    /**
     * Yields an empty string while hidden, whatever findQuery holds.
     */
    fun visibleText(): String = if (findBarVisible.value) findQuery.value else ""

    // Replaces the text; a different model resets the cursor, undo history and folds.
    fun setText(c: String, z: Any?) {
        val current = textFieldValue.value
        val modelChanged = z != getKey()

        // The same text and model is a no-op, which keeps the selection and undo history intact.
        if (current.text == c && !modelChanged) return

        // The selection collapses to a caret: a start of 10 with new text of length 4 gives a
        // caret at 4.
        val selectionStart = if (modelChanged) 0 else current.selection.start.coerceIn(0, c.length)
        val newTv = TextFieldValue(c, TextRange(selectionStart))

        textFieldValue.value = newTv
        pendingEdit = false

        // Skips the push when the snapshot already holds this text, avoiding duplicate entries.
        if (!modelChanged && snapshot.currentText() != c) {
            snapshot.push(newTv, false)
        }

        // The new snapshot is seeded with newTv, whose caret was set to 0 above.
        if (modelChanged) {
            setKey(z)
            snapshot = TextUndoCache.stateFor(z, newTv)
            foldedPairs.value = emptySet()
        }
    }
}
