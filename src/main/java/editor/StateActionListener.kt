/*
 * Applies delegated actions to the current editor, typing text for primary and replacing text for
 * secondary, but only when the editor matches the current text.
 */
package editor

import androidx.compose.runtime.State

internal class StateActionListener(
  private val editorState: State<EditorSearchController>,
  private val textState: State<String>,
) : ActionDelegate.ActionListener {
  override fun onPrimaryAction(text: String): Boolean {
    // A mismatch returns false, leaving the action unhandled and the editor unchanged.
    if (!editorState.value.matchesText(textState.value)) return false
    editorState.value.typeText(text)
    return true
  }

  override fun onSecondaryAction(text: String): Boolean {
    if (!editorState.value.matchesText(textState.value)) return false
    editorState.value.replaceText(text)
    return true
  }
}
