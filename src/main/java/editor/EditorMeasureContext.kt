/*
 * Captures the line number map, line height, scroll state and density once, so a caller computing
 * a popup offset passes only the text, offset and anchor. measureLine forwards all of these to
 * computePopupOffset unchanged, with lineLimit defaulting to 12.
 */
package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

class EditorMeasureContext(
        private val lineNumbers: Map<Int, Int>,
        val lineHeight: Float,
        private val scrollState: ScrollState,
        val density: Density
) {
    fun measureLine(text: String, offset: Int, anchor: IntOffset, lineLimit: Int = 12): IntOffset =
            computePopupOffset(
                    text,
                    offset,
                    lineNumbers,
                    lineHeight,
                    scrollState,
                    anchor,
                    density,
                    lineLimit
            )
}
