package editor

/** Hover-tooltip content for `@key` / `@prof.key`. */
data class ProfileRefTooltipData(
    val label: String,
    val value: String?,
    val hint: String?,
    val translations: List<TranslationTooltipRow>? = null,
)
