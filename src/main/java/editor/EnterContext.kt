package editor

/**
 * What Enter needs to know about the text before the caret: whether it ends inside an open string,
 * the offset of a `//` comment still open at the caret (or -1), and how many `(`/`[` the caret's
 * line leaves open.
 */
class EnterContext(val endsInString: Boolean, val commentIndex: Int, val unclosed: Int)
