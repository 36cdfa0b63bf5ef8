package ge.devtool.app.e2e.engine.ds

/**
 * A non-command call for signature help and hover. [isFlag] marks the modifier form (`.x(...)` or
 * `-x`); [params] is a sample argument token such as `element`, `"text"`, `0` or `x, y`.
 */
data class Builtin(
    val name: String,
    val isFlag: Boolean,
    val params: String,
    val description: String,
)
