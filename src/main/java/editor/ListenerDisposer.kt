/*
 * Clears the delegate's listener when the effect that installed it is disposed.
 */
package editor

import androidx.compose.runtime.DisposableEffectResult

internal class ListenerDisposer(
  private val actionDelegate: ActionDelegate?,
) : DisposableEffectResult {
  override fun dispose() {
    actionDelegate?.setListener(null)
  }
}
