/*
 * A tooltip row: language or param name, optional value, effective flag.
 */
package editor

data class TranslationTooltipRow(
    val language: String,
    val value: String?,
    val effective: Boolean,
)
