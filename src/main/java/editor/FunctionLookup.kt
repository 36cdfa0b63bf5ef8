package editor

/**
 * Finds the user `fun` at the caret and every call of one across the units. Works on tokens, so
 * names inside strings and comments never count. Names resolve as [FunctionSuggestionProvider] resolves
 * them: in a unit starting with `scope = <name>`, unqualified calls look in that scope first.
 */
object FunctionLookup {

    /** The function whose name the caret at [offset] is on or touching: a `fun name` declaration, a `name(` or `scope.name(` call. */
    fun find(text: String, offset: Int, catalog: EditorSettings): FunctionDoc? {
        val tokens = tokensOf(text, catalog)
        // A caret just past the name, as in `foo|(`, sits on no identifier, so the token ending
        // exactly at the caret is the fallback.
        val index = tokens.indexOfFirst { it.kind == TokenKind.IDENTIFIER && it.start <= offset && offset < it.end }
            .takeIf { it >= 0 }
            ?: tokens.indexOfFirst { it.kind == TokenKind.IDENTIFIER && it.end == offset }.takeIf { it >= 0 }
            ?: return null
        val token = tokens[index]
        val previous = tokens.getOrNull(index - 1)
        val functions = FunctionSuggestionProvider(catalog, tokens)
        // A name right after `fun` is a declaration, looked up unqualified in this unit's default
        // scope.
        if (previous?.kind == TokenKind.IDENTIFIER && previous.text == "fun") {
            return functions.findFunction(token.text, null)
        }
        // A bare identifier not followed by `(` is neither a declaration nor a call.
        if (tokens.getOrNull(index + 1)?.kind != TokenKind.LPAREN) return null
        return resolveCall(tokens, index, functions)
    }

    /** Every call of [fn] in [files] (unit id → source), in unit order and then text order. */
    fun findCalls(fn: FunctionDoc, files: Map<String, String>, catalog: EditorSettings): List<FunctionCall> =
        files.flatMap { (key, text) ->
            val tokens = tokensOf(text, catalog)
            // Each unit gets its own provider, since its own `scope =` line sets the default scope
            // for its calls.
            val functions = FunctionSuggestionProvider(catalog, tokens)
            tokens.indices
                .filter { i ->
                    val t = tokens[i]
                    // Calls with the same name that resolve to another function, such as one in a
                    // different scope, are left out.
                    t.kind == TokenKind.IDENTIFIER && t.text == fn.name &&
                        tokens.getOrNull(i + 1)?.kind == TokenKind.LPAREN &&
                        tokens.getOrNull(i - 1)?.let { it.kind == TokenKind.IDENTIFIER && it.text == "fun" } != true &&
                        resolveCall(tokens, i, functions) == fn
                }
                .map { i -> FunctionCall(key, tokens[i].start until tokens[i].end, tokens[i].line, lineText(text, tokens[i].start)) }
        }

    /** The name range of [fn]'s `fun` declaration in [text], its declaring unit's source. */
    fun findDeclaration(fn: FunctionDoc, text: String, catalog: EditorSettings): IntRange? {
        val tokens = tokensOf(text, catalog)
        val names = tokens.indices.filter { i ->
            tokens[i].kind == TokenKind.IDENTIFIER && tokens[i].text == fn.name &&
                tokens.getOrNull(i - 1)?.let { it.kind == TokenKind.IDENTIFIER && it.text == "fun" } == true
        }.map { tokens[it] }
        // The catalog's line picks the declaration when a unit holds the name twice.
        val decl = names.firstOrNull { it.line == fn.line } ?: names.firstOrNull() ?: return null
        return decl.start until decl.end
    }

    private fun resolveCall(tokens: List<Token>, index: Int, functions: FunctionSuggestionProvider): FunctionDoc? {
        val name = tokens[index].text
        if (tokens.getOrNull(index - 1)?.kind != TokenKind.DOT) return functions.findFunction(name, null)
        // Only `scope.name(` with a declared scope names a user function; other receivers are steps.
        val root = tokens.getOrNull(index - 2)?.takeIf { it.kind == TokenKind.IDENTIFIER } ?: return null
        return functions.findFunction(name, root.text)
    }

    /**
     * Block comments are dropped so the tokens on either side of one count as neighbours for the
     * `fun` and `(` checks.
     */
    private fun tokensOf(text: String, catalog: EditorSettings): List<Token> =
        SyntaxParser.parse(text, catalog).tokens.filter { it.kind != TokenKind.BLOCK_COMMENT }

    private fun lineText(text: String, offset: Int): String {
        // At offset 0 the search starts at -1, finds nothing, and the line starts at 0.
        val start = text.lastIndexOf('\n', offset - 1) + 1
        val end = text.indexOf('\n', offset).let { if (it < 0) text.length else it }
        return text.substring(start, end).trim()
    }
}
