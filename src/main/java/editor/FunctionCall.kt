package editor

/**
 * One call of a user function: the unit it is in ([key], the unit id), the name's range,
 * its 1-based line and that line's text.
 */
data class FunctionCall(
    val key: String,
    val range: IntRange,
    val line: Int,
    val text: String,
)
