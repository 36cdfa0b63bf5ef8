package editor

/**
 * Renames a user function: checks the new name, then rewrites its declaration and every call in
 * every unit. Unit ids in error texts are written `'id'` so the caller can show unit names instead.
 */
object ReplaceResolver {
    /**
     * ASCII letters, digits and '_', not starting with a digit. matches() needs the whole input,
     * so "a b" and "1x" fail.
     */
    private val identifier = Regex("[A-Za-z_][A-Za-z0-9_]*")

    fun resolve(function: FunctionDoc, input: String, files: Map<String, String>, limits: EditorSettings): ReplaceResult {
        if (input.isEmpty()) return ReplaceResult.Text("Enter a name.")
        if (!identifier.matches(input)) return ReplaceResult.Text("\"$input\" is not a valid function name.")
        // Renaming to the same name is no error. It returns an empty map and rewrites nothing.
        if (input == function.name) return ReplaceResult.Values(emptyMap())
        // Only a function in the same scope clashes. The same name in another scope is allowed.
        val clash = limits.functions().firstOrNull { it.scope == function.scope && it.name == input }
        if (clash != null) {
            return ReplaceResult.Text("${clash.displayName} already exists in '${clash.sourceFile}'.")
        }

        val calls = FunctionLookup.findCalls(function, files, limits).groupBy({ it.key }, { it.range })
        // Insertion order follows the iteration order of files.
        val values = LinkedHashMap<String, String>()
        for ((key, text) in files) {
            // The declaration is only looked for in the function's own source file.
            val declaration = if (key == function.sourceFile) FunctionLookup.findDeclaration(function, text, limits) else null
            val ranges = calls[key].orEmpty() + listOfNotNull(declaration)
            // Units with nothing to rewrite are left out of the result.
            if (ranges.isEmpty()) continue
            // Replaced from the end so the earlier ranges keep their offsets.
            values[key] = ranges.sortedByDescending { it.first }
                .fold(text) { acc, range -> acc.replaceRange(range, input) }
        }
        return ReplaceResult.Values(values)
    }
}
