package editor

/** A completion's edit: [start, end) becomes [insert], and the caret goes [cursor] chars past [start]. */
data class ReplacementInfo(val start: Int, val end: Int, val insert: String, val cursor: Int)
