package editor

/** Result of [FlowFormatter.format]: the (possibly new) text, where the cursor lands, and an optional notice. */
data class FormatResult(val text: String, val caret: Int, val notice: String? = null)
