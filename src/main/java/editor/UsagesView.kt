package editor

import androidx.compose.ui.unit.IntOffset

/**
 * What the floating usages bubble renders: the symbol, its usages and the
 * position the bubble is anchored at.
 */
data class UsagesView(
    val qualifiedName: String,
    val name: String,
    val items: List<UsageItem>,
    val anchor: IntOffset,
)
