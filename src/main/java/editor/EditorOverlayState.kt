package editor

import androidx.compose.ui.unit.IntOffset

/**
 * Inputs for the overlay layer, with callbacks for offset changes and focus requests.
 */
class EditorOverlayState(
        val enabled: Boolean,
        val controller: EditorTextStore,
        val textStore: TextStyleConfig,
        val layoutInfo: EditorKeyHandler,
        val settings: EditorTabState,
        val onOffsetChanged: (Int, IntOffset) -> Unit,
        val onFocusRequest: () -> FileActions
)
