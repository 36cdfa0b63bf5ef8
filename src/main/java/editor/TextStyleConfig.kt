package editor

import androidx.compose.ui.graphics.Color

/**
 * What the editor draws behind each line: the active-line band and the indent guides.
 */
class TextStyleConfig(
    val cursorLine: Int,
    val lineCount: Int,
    val labels: List<String>,
    val charWidth: Float,
    val lineSpacing: Float,
    val activeLineColor: Color,
    val indentGuideColor: Color
)
