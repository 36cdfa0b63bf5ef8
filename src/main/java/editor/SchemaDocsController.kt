/*
 * Keeps the signature-help popup state in step with the editor caret. Selection changes always
 * trigger a lookup, text edits trigger one only while help is already showing, and dismiss clears
 * it. A lookup writes its result to state.signatureHelp. When that result is non-null, it also
 * writes a popup offset to state.signatureAnchor, computed from the caret, line offsets, spacing,
 * scroll position and field origin.
 */
package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

class SchemaDocsController(
    private val state: EditorState2,
    private val resolver: SignatureSource,
    private val offsets: Map<Int, Int>,
    private val spacing: Float,
    private val scrollState: ScrollState,
    private val density: Density,
) {
    fun refreshIfShowing(value: TextFieldValue) {
        // Checking for null first means typing never opens help by itself. Edits only refresh a
        // popup that is already visible.
        if (state.signatureHelp.value != null) updateForCaret(value)
    }

    fun onSelectionChanged(value: TextFieldValue) = updateForCaret(value)

    fun dismiss() { state.signatureHelp.value = null }

    // Docs are only looked up for a collapsed caret; the popup is then anchored at the caret position.
    private fun updateForCaret(value: TextFieldValue) {
        val hover = if (!value.selection.collapsed) null else resolver.entryFor(value.text).signatureHelpAt(value.selection.start)
        state.signatureHelp.value = hover
        // Returning early on null leaves signatureAnchor at its previous value once the help is
        // hidden.
        if (hover == null) return
        state.signatureAnchor.value = computePopupOffset(
            text = value.text,
            caret = value.selection.start,
            lineMap = offsets,
            lineHeight = spacing,
            scrollState = scrollState,
            tapOffset = state.fieldOrigin.value,
            density = density,
            0,
        )
    }
}
