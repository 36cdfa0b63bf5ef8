/*
 * Groups the enabled flag, editor collaborators and tab state with two callbacks: one reports
 * offset changes, one returns nullable FileActions.
 */
package editor

import androidx.compose.ui.unit.IntOffset

class EditorOverlayState(
        val isEnabled: Boolean,
        val controller: EditorTextStore,
        val textStore: TextStyleConfig,
        val layoutInfo: EditorKeyHandler,
        val settings: EditorTabState,
        val onOffsetChanged: (Int, IntOffset) -> Unit,
        val onFocusRequest: () -> FileActions?
)
