package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density

class EditorMeasureContext(
        private val lineNumbers: Map<Int, Int>,
        val lineHeight: Float,
        private val scrollState: ScrollState,
        val density: Density
) {
    /**
     * Forwards to computePopupOffset with the stored line map, line height, scroll state and
     * density; lineLimit defaults to 12.
     */
    fun measureLine(text: String, offset: Int, anchor: Long, lineLimit: Int = 12): Long =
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
