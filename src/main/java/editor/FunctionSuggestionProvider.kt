/*
 * Provides completion items, parameter suggestions and signature help for function calls, taking
 * every function and scope from the EditorSettings catalog. The token list is read only at
 * construction, to pick up a leading `scope = <name>` declaration. That name becomes the default
 * scope for unqualified lookups. Top-level completion offers unscoped functions followed by scope
 * names, and itemsForScope lists one scope's members. Parameter labels feed both item details and
 * signature help, in the same order that parameterIndex uses.
 */
package editor

public class FunctionSuggestionProvider(
    private val catalog: EditorSettings,
    tokens: List<Token>
) {
    // A file that starts with `scope = <name>` sets the default scope for
    // unqualified call sites.
    private val scopeName: String? =
        if (tokens.size >= 3 &&
            tokens[0].kind == TokenKind.IDENTIFIER &&
            tokens[0].text == "scope" &&
            tokens[1].kind == TokenKind.EQUALS
        ) {
            // The third token's text is taken whatever its kind.
            tokens[2].text
        } else {
            null
        }

    // ---- catalog lookups ----

    public fun findFunctionAt(site: DsCallSite): FunctionDoc? {
        // Call sites without the modifier resolve through the file's default scope, which is null
        // when the file declares none.
        if (!site.modifier) {
            return catalog.findInScope(scopeName, site.name)
        }
        // A modified call without a root, or whose root is not a known scope name, resolves to no
        // function.
        val root = site.root ?: return null
        if (root !in catalog.scopeNames()) return null
        return catalog.findFunction(root, site.name)
    }

    public fun findFunction(name: String, scope: String?): FunctionDoc? =
        if (scope != null) catalog.findFunction(scope, name) else catalog.findInScope(scopeName, name)

    /**
     * Checks against scope names, not function names; null is never a match.
     */
    public fun isCommandName(name: String?): Boolean = name != null && name in catalog.scopeNames()

    // ---- command (function) completion ----

    public fun topLevelItems(range: IntRange): List<CompletionItem> =
        functionItems(range) + scopeItems(range)

    /**
     * Exact scope match, so unscoped functions never appear here.
     */
    public fun itemsForScope(scope: String, range: IntRange): List<CompletionItem> =
        catalog.functions()
            .filter { it.scope == scope }
            .map { commandItem(it, range) }

    // ---- parameters ----

    public fun parameterItems(
        fn: FunctionDoc,
        site: DsCallSite,
        range: IntRange,
    ): List<CompletionItem> = fn.parameters.filter { it.name !in site.args }.map { param ->
        val freeText = param.type == ParameterType.STRING
        // String parameters get an empty quoted value, such as `path = ""`; all other types end
        // right after `= `.
        val insertText = if (freeText) "${param.name} = \"\"" else "${param.name} = "
        CompletionItem(
            label = param.name,
            detail = parameterLabel(param),
            description = "Parameter of ${fn.displayName}",
            insertText = insertText,
            replace = range,
            type = TokenType.OPTION,
            // Land inside the quotes for free-text parameters.
            caretOffset = if (freeText) insertText.length - 1 else insertText.length
        )
    }

    /**
     * Signature segments for each of [fn]'s parameters, in order; empty when
     * the function takes no parameters. [parameterIndex] indexes into this list.
     */
    public fun parameterLabels(fn: FunctionDoc): List<String> =
        fn.parameters.map(::parameterLabel)

    /** Index of [name] among [fn]'s parameters, or `-1` when it names none. */
    public fun parameterIndex(fn: FunctionDoc, name: String?): Int =
        fn.parameters.indexOfFirst { it.name == name }

    /**
     * The title joins every parameter label, giving for example `f(a: T, b: U = 1)`, and the body
     * cites the source file and line.
     */
    public fun signatureHelp(fn: FunctionDoc, range: IntRange): DsHover {
        return DsHover(
            range = range,
            title = fn.displayName + "(" + parameterLabels(fn).joinToString(separator = ", ") + ")",
            body = "Function in ${fn.sourceFile}, line ${fn.line}",
        )
    }

    // ---- builders ----

    private fun functionItems(range: IntRange): List<CompletionItem> =
        catalog.functions()
            .filter { it.scope == null }
            .map { commandItem(it, range) }

    private fun scopeItems(range: IntRange): List<CompletionItem> =
        catalog.scopeNames()
            .sorted()
            .map { scope ->
                val count = catalog.functions().count { it.scope == scope }
                // The scope name is inserted with a trailing dot, ready for a member name to
                // follow.
                CompletionItem(
                    label = scope,
                    detail = "scope · $count function${if (count == 1) "" else "s"}",
                    description = "Functions of scope $scope",
                    insertText = "$scope.",
                    replace = range,
                    type = TokenType.VALUE
                )
            }

    /**
     * For `run` with parameters the caret offset is 4, between the parentheses; with none it is 5,
     * after `()`.
     */
    private fun commandItem(fn: FunctionDoc, range: IntRange): CompletionItem =
        CompletionItem(
            label = fn.name,
            detail = fn.displayName + "(" + parameterLabels(fn).joinToString(separator = ", ") + ")",
            description = "Function in ${fn.sourceFile}",
            insertText = fn.name + "()",
            replace = range,
            type = TokenType.COMMAND,
            // inside the parens for functions that take arguments
            caretOffset = if (fn.parameters.isEmpty()) fn.name.length + 2 else fn.name.length + 1
        )

    /**
     * Renders `name: typeName`, plus ` = default` only when a default value exists, for example
     * `count: Int = 3`.
     */
    private fun parameterLabel(param: FunctionParameter): String =
        param.name + ": " + param.type.typeName + (param.defaultValue?.let { " = $it" } ?: "")
}
