/*
 * Holds together the controller, search settings, highlight state, layout snapshot, scroll state
 * and highlighter used by one editor. On construction it derives the line height in dp and a
 * scroll controller. The two handler getters read from the callbacks on every access.
 */
package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import kotlin.ranges.IntRange

class EditorState(
    val controller: EditorState2,
    val settings: EditorSearchController,
    val lines: EditorHighlightState,
    val lineInfo: EditorLayoutSnapshot,
    val matchRanges: List<IntRange>,
    val scrollState: ScrollState,
    val density: Density,
    val lineSpacing: Float,
    val focusRequester: FocusRequester,
    val highlighter: SignatureSource,
    private val callbacks: EditorDisplayOptions
) {
    val lineHeightDp = density.run { lineSpacing.toDp() }
    /**
     * Built once from this snapshot's indexMap and spacing. A new snapshot needs a new EditorState
     * for scrolling to follow it.
     */
    val scrollController =
        EditorMeasureContext(
            lineInfo.indexMap,
            lineSpacing,
            scrollState,
            density
        )

    val shortcutHandler get() = callbacks.inputFlags
    val actionHandler get() = callbacks.viewFlags

}
