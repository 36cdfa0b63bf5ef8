package editor

/**
 * Finds the user `fun` at the caret and every call of one across the units. Works on tokens, so
 * names inside strings and comments never count. A unit starting with `scope = <name>` resolves
 * its unqualified calls in that scope first, as [CompletionProvider2] does.
 */
object FunctionLookup {

    /** The function whose name the caret at [offset] is on or touching: a `fun name` declaration, a `name(` or `scope.name(` call. */
    fun find(text: String, offset: Int, catalog: EditorSettings): FunctionDoc? {
        val tokens = tokensOf(text, catalog)
        val index = tokens.indexOfFirst { it.kind == TokenKind.IDENTIFIER && it.start <= offset && offset < it.end }
            .takeIf { it >= 0 }
            ?: tokens.indexOfFirst { it.kind == TokenKind.IDENTIFIER && it.end == offset }.takeIf { it >= 0 }
            ?: return null
        val token = tokens[index]
        val previous = tokens.getOrNull(index - 1)
        if (previous?.kind == TokenKind.IDENTIFIER && previous.text == "fun") {
            return catalog.findInScope(fileScope(tokens), token.text)
        }
        if (tokens.getOrNull(index + 1)?.kind != TokenKind.LPAREN) return null
        return resolveCall(tokens, index, catalog)
    }

    /** Every call of [fn] in [files] (unit id → source), in unit order and then text order. */
    fun findCalls(fn: FunctionDoc, files: Map<String, String>, catalog: EditorSettings): List<FunctionCall> =
        files.flatMap { (key, text) ->
            val tokens = tokensOf(text, catalog)
            tokens.indices
                .filter { i ->
                    val t = tokens[i]
                    t.kind == TokenKind.IDENTIFIER && t.text == fn.name &&
                        tokens.getOrNull(i + 1)?.kind == TokenKind.LPAREN &&
                        tokens.getOrNull(i - 1)?.let { it.kind == TokenKind.IDENTIFIER && it.text == "fun" } != true &&
                        resolveCall(tokens, i, catalog) == fn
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

    private fun resolveCall(tokens: List<Token>, index: Int, catalog: EditorSettings): FunctionDoc? {
        val name = tokens[index].text
        if (tokens.getOrNull(index - 1)?.kind != TokenKind.DOT) {
            return catalog.findInScope(fileScope(tokens), name)
        }
        // Only `scope.name(` with a declared scope names a user function; other receivers are steps.
        val root = tokens.getOrNull(index - 2)?.takeIf { it.kind == TokenKind.IDENTIFIER } ?: return null
        if (root.text !in catalog.scopeNames()) return null
        return catalog.findFunction(root.text, name)
    }

    private fun fileScope(tokens: List<Token>): String? =
        if (tokens.size >= 3 && tokens[0].kind == TokenKind.IDENTIFIER && tokens[0].text == "scope" &&
            tokens[1].kind == TokenKind.EQUALS
        ) tokens[2].text else null

    private fun tokensOf(text: String, catalog: EditorSettings): List<Token> =
        SyntaxParser.parse(text, catalog).tokens.filter { it.kind != TokenKind.BLOCK_COMMENT && it.kind != TokenKind.NEWLINE }

    private fun lineText(text: String, offset: Int): String {
        val start = text.lastIndexOf('\n', offset - 1) + 1
        val end = text.indexOf('\n', offset).let { if (it < 0) text.length else it }
        return text.substring(start, end).trim()
    }
}
