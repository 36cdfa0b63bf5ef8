package editor

/** A suggested edit: replaces [replaceRange] with [replacement]. */
data class QuickFix(
    val title: String,
    val replaceRange: IntRange,
    val replacement: String,
)
