package editor

import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.input.TextFieldValue

/**
 * The field state of the editor, kept in step with [EditorState2.textFieldValue], the value every
 * controller edits. A typed change goes through [EditorSearchController.onValueChanged] and the
 * field takes the model's result (an auto-inserted closer, the caret after it); model changes are
 * copied into the field, and caret moves of the field into the model. While [readOnly], typed
 * changes are reverted.
 */
@Composable
fun rememberSyncedTextFieldState(
    editorState: EditorState2,
    searchController: EditorSearchController,
    readOnly: Boolean,
): TextFieldHolder {
    // Updated states let the transformation, built once per editorState, read the current
    // controller and readOnly without rebuilding the field state.
    val controller by rememberUpdatedState(searchController)
    val locked by rememberUpdatedState(readOnly)
    // A new editorState gives a new holder, seeded from that state's current text and selection.
    val holder = remember(editorState) {
        val model = editorState.textFieldValue.value
        TextFieldHolder(
            TextFieldState(model.text, model.selection),
            InputTransformation {
                // Reverting leaves the buffer unchanged, so the model never sees text typed while
                // read-only.
                if (locked) {
                    revertAllChanges()
                    return@InputTransformation
                }
                controller.onValueChanged(TextFieldValue(asCharSequence().toString(), selection))
                // Read back after onValueChanged, because the controller may change text and caret
                // beyond what was typed.
                val result = editorState.textFieldValue.value
                replaceChanged(result.text)
                // Set after the text, so the selection indexes the new text.
                selection = result.selection
            },
        )
    }
    val state = holder.textFieldState
    // Model to field: runs for the life of the holder and restarts with a new one.
    LaunchedEffect(holder) {
        snapshotFlow { editorState.textFieldValue.value }.collect { value ->
            if (state.text.toString() != value.text || state.selection != value.selection) {
                // Both values are compared first, so a value the transformation already wrote
                // causes no second edit.
                state.edit {
                    replaceChanged(value.text)
                    selection = value.selection
                }
            }
        }
    }
    // Clicks and the caret keys the field handles itself change only the selection.
    LaunchedEffect(holder) {
        snapshotFlow { state.selection }.collect { selection ->
            val model = editorState.textFieldValue.value
            // Only forwarded when the texts agree. Otherwise the model's text change is still
            // being copied into the field, and pairing the field's selection with it would mix old
            // and new text.
            if (selection != model.selection && state.text.toString() == model.text) {
                controller.onValueChanged(model.copy(selection = selection))
            }
        }
    }
    return holder
}

/** Replaces only the part of the buffer that differs from [text]. */
private fun TextFieldBuffer.replaceChanged(text: String) {
    val current = asCharSequence()
    // Identical text returns early so no edit is recorded.
    if (current.length == text.length && current.toString() == text) return
    var prefix = 0
    val max = minOf(current.length, text.length)
    // The common prefix, e.g. "abcd" to "abXd" gives prefix 2.
    while (prefix < max && current[prefix] == text[prefix]) prefix++
    var suffix = 0
    // The suffix is bounded by max - prefix so it never overlaps the prefix. "abcd" to "abXd"
    // gives suffix 1 and replace(2, 3, "X"); "aa" to "aaa" gives prefix 2, suffix 0, replace(2, 2,
    // "a").
    while (suffix < max - prefix && current[current.length - 1 - suffix] == text[text.length - 1 - suffix]) suffix++
    replace(prefix, current.length - suffix, text.substring(prefix, text.length - suffix))
}
