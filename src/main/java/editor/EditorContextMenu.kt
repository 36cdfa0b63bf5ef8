/*
 * Records the text manager that Compose hands to the editor's text context menu area, so that the
 * editor's own menu can call its copy and paste.
 */
package editor

import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.text.TextContextMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect

internal class EditorContextMenu : TextContextMenu {
    var textManager: TextContextMenu.TextManager? = null
        private set

    @Composable
    override fun Area(
        textManager: TextContextMenu.TextManager,
        state: ContextMenuState,
        content: @Composable () -> Unit,
    ) {
        // SideEffect stores the manager after each committed composition, so the field holds the
        // latest one.
        SideEffect {
            this.textManager = textManager
        }
        content()
    }
}
