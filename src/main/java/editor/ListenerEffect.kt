/*
 * Installs a listener on the delegate while search mode is off and clears it when the effect is
 * disposed.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState

@Composable
internal fun bindListener(
  actionDelegate: ActionDelegate?,
  searchMode: Boolean,
  text: String,
  editor: EditorSearchController,
) {
  // The listener reads these State holders, so it sees the latest editor and text without
  // restarting the effect.
  val latestEditor = rememberUpdatedState(editor)
  val latestText = rememberUpdatedState(text)

  DisposableEffect(actionDelegate, searchMode) {
    actionDelegate?.setListener(
      if (searchMode) null else StateActionListener(latestEditor, latestText)
    )
    ListenerDisposer(actionDelegate)
  }
}
