/*
 * Pairs a start token and offset with an end token and offset.
 */
package editor

class TextSpan(
    val start: Token,
    val startOffset: Int,
    val end: Token,
    val endOffset: Int
)
