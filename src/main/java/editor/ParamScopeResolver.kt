package editor

object ParamScopeResolver {

    fun findEnclosingFunctionParams(tokens: List<Token>, cursorOffset: Int): List<Pair<String, String>> {
        var params: List<Pair<String, String>>? = null

        // Tokens after the cursor are dropped, so braces still open at the cursor stay on the
        // stack.
        val filtered = tokens.filter { it.start <= cursorOffset }
        // Each opened brace remembers the parameters of the function header right before it (or null)
        val braceStack = ArrayDeque<List<Pair<String, String>>?>()

        var i = 0
        while (i < filtered.size) {
            val token = filtered[i]

            when {

                token.kind == TokenKind.IDENTIFIER && token.text == "fun" -> {
                    val (parsedParams, nextIndex) = readParameterPairs(filtered, i + 1)
                    params = parsedParams.takeIf { filtered.getOrNull(nextIndex)?.kind == TokenKind.LBRACE }
                    i = nextIndex
                    continue
                }

                token.kind == TokenKind.LBRACE -> {
                    braceStack.addLast(params)
                    // Cleared so a later brace without its own header, such as an inner block,
                    // pushes null and defers to an outer function.
                    params = null
                }

                token.kind == TokenKind.RBRACE -> {
                    // A stray closing brace on an empty stack is ignored.
                    braceStack.removeLastOrNull()
                }
            }

            i++
        }

        // The innermost open scope that belongs to a function decides the parameters
        return braceStack.lastOrNull { it != null } ?: emptyList()
    }

    /** Collects `name: Type` pairs between the parentheses; returns them with the index after the closing one. */
    private fun readParameterPairs(tokens: List<Token>, startIndex: Int): Pair<List<Pair<String, String>>, Int> {
        val params = mutableListOf<Pair<String, String>>()
        var i = startIndex

        while (i < tokens.size && tokens[i].kind != TokenKind.LPAREN) i++

        while (i < tokens.size && tokens[i].kind != TokenKind.RPAREN) {
            val token = tokens[i]
            if (token.kind == TokenKind.IDENTIFIER && tokens.getOrNull(i + 1)?.kind == TokenKind.COLON) {
                val name = token.text
                // A type that is not a single identifier token is recorded as empty, e.g. (a: Int,
                // b: ) gives a to Int, b to "".
                val type = tokens.getOrNull(i + 2)?.takeIf { it.kind == TokenKind.IDENTIFIER }?.text.orEmpty()
                params.add(name to type)
            }
            i++
        }

        // Skips the closing parenthesis; with no closing one found, the index ends one past the
        // list size, which simply ends the caller's loop.
        return params to (i + 1)
    }
}
