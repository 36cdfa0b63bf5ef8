package editor

/**
 * The project's user functions, in catalog order: top-level `fun`s ([FunctionDoc.scope] null) and
 * those of each `scope`.
 */
class EditorSettings(private val functions: List<FunctionDoc> = emptyList()) {

    fun functions(): List<FunctionDoc> = functions

    /**
     * The LinkedHashSet keeps scopes in the order they first appear in the catalog and drops
     * repeats. Top-level functions add nothing.
     */
    fun scopeNames(): Set<String> = functions.mapNotNullTo(LinkedHashSet()) { it.scope }

    /**
     * Finds only functions declared in [scope]. Top-level ones have a null scope, so this never
     * returns them.
     */
    fun findFunction(scope: String, name: String): FunctionDoc? =
        functions.firstOrNull { it.scope == scope && it.name == name }

    /** A null [scope] looks at top-level functions only; otherwise that scope, then top level. */
    fun findInScope(scope: String?, name: String): FunctionDoc? =
        scope?.let { findFunction(it, name) } ?: functions.firstOrNull { it.scope == null && it.name == name }

    companion object {
        fun default(): EditorSettings = EditorSettings()
    }
}

/** A user `fun`: where it is declared ([sourceFile] is the unit id, [line] 1-based) and its parameters. */
data class FunctionDoc(
    val name: String,
    val scope: String?,
    val parameters: List<FunctionParameter>,
    val sourceFile: String,
    val line: Int,
) {
    /**
     * For example, scope "math" and name "clamp" give "math.clamp". A top-level function shows its
     * bare name.
     */
    val displayName: String get() = if (scope != null) "$scope.$name" else name
}

data class FunctionParameter(val name: String, val type: ParameterType, val defaultValue: String?)

enum class ParameterType(val typeName: String) {
    STRING("String"),
    INT("Int"),
    NUMBER("Number"),
    BOOLEAN("Boolean"),
    ELEMENT("Element"),
    OTHER("Any"),
}
