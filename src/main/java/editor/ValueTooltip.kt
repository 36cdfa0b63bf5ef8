/*
 * Immutable tooltip content anchored at an integer offset; several fields are nullable.
 */
package editor

import androidx.compose.ui.unit.IntOffset

data class ValueTooltip(
    val label: String,
    val value: String?,
    val hint: String?,
    val anchor: IntOffset,
    val translations: List<TranslationTooltipRow>?,
)
