package editor

/** Hover documentation for the identifier under the cursor. */
data class DsHover(
    /** The hovered word's character offsets, in the source passed in. */
    val range: IntRange,
    val title: String,
    val body: String,
    val example: String = "",
)
