package editor

/**
 * A single usage location: the unit it was found in, its line and the line's text.
 */
data class UsageItem(
    val unitId: String,
    val unitName: String,
    val line: Int,
    val text: String,
)
