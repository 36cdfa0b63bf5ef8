package ge.devtool.app.e2e.engine.ds

/**
 * A selector or chain member such as `text("…")` or `.below(element)`. [args] is a sample
 * argument: `"text"`, `element`, `0`, `x, y` or "" for none. Hidden members are known but not offered.
 */
data class MemberDoc(
    val name: String,
    val args: String,
    val description: String,
    val visible: Boolean = true,
)
