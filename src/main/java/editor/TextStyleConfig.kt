package editor

import androidx.compose.ui.graphics.Color

/**
 * Holds layout and range values for text styling; fields are set once at construction.
 */
class TextStyleConfig(
    val columns: Int,
    val rows: Int,
    val labels: List<String>,
    val fontSize: Float,
    val lineSpacing: Float,
    val startOffset: Color,
    val endOffset: Color
)
