package editor

/**
 * One lexed token. [start] is inclusive and [end] exclusive; [text] is the source between them.
 * [line] and [column] are 1-based and point at [start].
 */
data class Token(
    val kind: TokenKind,
    val start: Int,
    val end: Int,
    val text: String,
    val line: Int,
    val column: Int,
)
