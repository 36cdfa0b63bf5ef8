package editor

import androidx.compose.ui.unit.dp

object EditorDimens {
    private val gutterWidth = 44.dp
    private val gutterPadding = 12.dp
    /**
     * The total is the gutter plus its padding, 44 + 12 = 56 dp.
     */
    val gutterTotalWidth = gutterWidth + gutterPadding
    private val popupMaxWidth = 500.dp
}
