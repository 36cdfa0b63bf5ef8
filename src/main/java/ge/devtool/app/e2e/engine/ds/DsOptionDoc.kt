package ge.devtool.app.e2e.engine.ds

/**
 * One `name = value` option of a DS command. [type] is prose (`text`, `true or false`,
 * `duration (500ms, 10s)`, `args(...)`); a [name] starting with `<` is a placeholder for any key.
 */
data class DsOptionDoc(
    val name: String,
    val type: String,
    val description: String,
    val required: Boolean = false,
    val allowedValues: List<String> = emptyList(),
    val default: String? = null,
)
