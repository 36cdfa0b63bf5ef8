/*
 * Turns a cursor offset in already-tokenized text into a completion Segment: which kind of
 * completion applies, which text range it replaces, and any enclosing call. resolve is the entry
 * point. It drops offsets inside the excluded ranges and finds the token under the cursor. It then
 * tries, in order, an annotation followed by a dot, string content, annotations, identifiers, and
 * finally the tokens before the cursor. createContext and createByKind choose chain, statement,
 * expression, argument or option-value segments from the last token before the cursor, with help
 * from CallSiteParser. Inside strings, regexes run over the text before the cursor instead of
 * lexing it again. The instance holds only its constructor inputs, so resolve can be called any
 * number of times.
 */
package editor

/**
 * 把「token 流 + 光标位置」解析成 [Segment]——不碰 IntelliJ API、无状态。
 * 自己不扫描文本，字符串内部的子语言（${name}、@profile.x）
 * 在已经被词法划好的字符串 token 内部再做一次正则定位。
 */
class CompletionResolver(
    private val text: String,
    private val tokens: List<Token>,
    private val ranges: List<IntRange>,
) {
    /**
     * An offset counts as inside a range when it lies after the range's first index and no further
     * than one past its last. For example, 5..9 covers offsets 6 to 10, so a cursor at 5 is not
     * excluded.
     */
    fun isInRanges(index: Int) = ranges.any { index > it.first && index <= it.last + 1 }

    fun resolve(offset: Int): Segment {
        if (isInRanges(offset)) return Segment.None
        // The cursor belongs to a token when start < offset <= end, so a cursor just after a
        // token's last character still counts as inside it. When no token matches, index is -1 and
        // getOrNull yields null.
        val index = tokens.indexOfFirst { it.start < offset && offset <= it.end }
        val token = tokens.getOrNull(index)

        // 光标落在紧跟注解的 DOT 上时，需在其它规则之前单独处理。
        matchProfileAnnotation(token, index, offset)?.let { return it }

        // Order matters: string tokens are tested before the raw '@' check, so an '@' inside a
        // string is left to the string sub-language.
        return when {
            // 光标在字符串内部：先按 ${...} / @name 子语言定位，其余按字符串内容补全
            token?.kind == TokenKind.STRING && isUnterminated(token, offset) -> resolveStringBody(token, index, offset)
            // For "@pro" with the cursor after "pr", the prefix is "pr", but the whole token is
            // replaced.
            token?.kind == TokenKind.ANNOTATION -> Segment.Param(
                prefix = text.substring(token.start + 1, offset),
                replace = token.start until token.end,
            )
            // A lone '@' right before the cursor that did not lex as an annotation still starts a
            // param completion, replacing only the '@'.
            offset > 0 && text[offset - 1] == '@' -> Segment.Param(prefix = "", replace = (offset - 1) until offset)
            // The prefix stops at the cursor, but the replacement covers the whole identifier, so
            // text to the right of the cursor is overwritten too.
            token?.kind == TokenKind.IDENTIFIER -> createContext(
                receiverTokens = tokens.subList(0, index),
                prefix = text.substring(token.start, offset),
                replaceRange = token.start until token.end,
                anchorOffset = token.start,
            )
            // 光标落在其它 token 中间 → 不弹。
            token != null && offset != token.end -> Segment.None
            else -> {
                // Between tokens, the receiver is every token ending at or before the cursor, and
                // the replacement is an empty range at the cursor.
                val preceding = tokens.filter { it.end <= offset }
                createContext(receiverTokens = preceding, prefix = "", replaceRange = offset until offset, anchorOffset = offset)
            }
        }
    }

    // 注解后紧跟 DOT（@name. 或 @profile.x.）时，仍按注解参数补全。
    private fun matchProfileAnnotation(token: Token?, index: Int, offset: Int): Segment.Param? {
        if (token?.kind != TokenKind.DOT) return null
        val annotation = tokens.getOrNull(index - 1) ?: return null
        // The dot must touch the annotation with no gap between them.
        if (annotation.kind != TokenKind.ANNOTATION || annotation.end != token.start) return null
        val parts = annotation.text.removePrefix("@").split('.')
        // A single name or "profile.x" passes. "@a.b" is rejected because its first part is not
        // "profile".
        if (parts.size != 1 && !(parts.size == 2 && parts[0] == "profile")) return null
        // The replacement runs from the '@' through any letters, digits, '_' or '.' after the
        // cursor.
        return Segment.Param(
            prefix = text.substring(annotation.start + 1, offset),
            replace = annotation.start until skipIdentifier(offset),
        )
    }

    private fun createContext(receiverTokens: List<Token>, prefix: String, replaceRange: IntRange, anchorOffset: Int): Segment {
        val lastToken = receiverTokens.lastOrNull()
        // With a trailing dot, the chain's receiver name is resolved from the token just before
        // the dot.
        if (lastToken?.kind == TokenKind.DOT) {
            return Segment.Chain(prefix, replaceRange, CallSiteParser.resolveName(receiverTokens, receiverTokens.size - 2))
        }
        val call = CallSiteParser.parseCallSite(text, receiverTokens, anchorOffset)
        if (call != null) return createByKind(receiverTokens, call, prefix, replaceRange)

        val currentLine = lineNumberAt(anchorOffset)
        return when {
            // A statement starts when there is no earlier token, the last token is on an earlier
            // line, or the last token is '{'. After '}' it is marked afterBlock.
            lastToken == null || lastToken.line < currentLine || lastToken.kind == TokenKind.LBRACE -> Segment.Statement(prefix, replaceRange, afterBlock = false)
            lastToken.kind == TokenKind.RBRACE -> Segment.Statement(prefix, replaceRange, afterBlock = true)
            lastToken.kind == TokenKind.COLON || lastToken.kind == TokenKind.OPERATOR -> Segment.Expression(prefix, replaceRange)
            else -> Segment.None
        }
    }

    private fun createByKind(receiverTokens: List<Token>, kind: DsCallSite, prefix: String, replaceRange: IntRange): Segment {
        val lastToken = receiverTokens.lastOrNull() ?: return Segment.None
        return when (lastToken.kind) {
            TokenKind.COLON -> {
                // For "name:", the option is "name". Without a token before the colon there is no
                // completion.
                val selectorToken = receiverTokens.getOrNull(receiverTokens.size - 2) ?: return Segment.None
                Segment.OptionValue(
                    prefix = prefix,
                    replace = replaceRange,
                    call = kind,
                    option = selectorToken.text,
                )
            }
            // Unlike the colon branch, a missing key token yields an empty option name here
            // instead of None.
            TokenKind.EQUALS -> Segment.OptionValue(prefix, replaceRange, kind, receiverTokens.getOrNull(receiverTokens.size - 2)?.text.orEmpty())
            TokenKind.LPAREN, TokenKind.COMMA -> Segment.Argument(prefix, replaceRange, kind)
            TokenKind.OPERATOR -> {
                // An equality test against platform or permission(...) completes as an option
                // value. A logical operator inside a condition call completes as an argument. Any
                // other operator gives a plain expression.
                val platform = findPlatformKey(receiverTokens, lastToken)
                if (platform != null) {
                    Segment.OptionValue(
                        prefix = prefix,
                        replace = replaceRange,
                        call = kind,
                        option = platform,
                    )
                } else if (DsKeywords.conditionKeywords.contains(kind.name) && logicalOperators.contains(lastToken.text)) {
                    Segment.Argument(prefix, replaceRange, kind)
                } else {
                    Segment.Expression(prefix, replaceRange)
                }
            }
            else -> Segment.None
        }
    }

    // `platform ==` / `permission ==`：最后一个 token 是 == 或 !=，key 是它前一个 token。
    private fun findPlatformKey(receiverTokens: List<Token>, lastToken: Token): String? {
        if (!equalityOperators.contains(lastToken.text)) return null
        val keyToken = receiverTokens.getOrNull(receiverTokens.size - 2) ?: return null
        return when {
            keyToken.text == "platform" -> "platform"
            // For "permission(...) ==", the key token is the closing paren, so the name comes from
            // resolving the call. The returned option keeps the operator, as "permission ==".
            keyToken.kind == TokenKind.RPAREN && CallSiteParser.resolveName(receiverTokens, receiverTokens.size - 2) == "permission" -> "permission =="
            else -> null
        }
    }

    private fun resolveStringBody(token: Token, index: Int, offset: Int): Segment {
        val isMultiline = text.startsWith("\"\"\"", token.start)
        val contentStart = token.start + if (isMultiline) 3 else 1
        // A cursor on or before the opening quote(s) gets no completion.
        if (offset < contentStart) return Segment.None
        // 字符串内的子语言用正则定位，而不是再造一遍词法。
        val prefix = text.substring(contentStart, offset)
        // This matches '@' plus an optional partial name at the very end of the text, unless a
        // letter, digit, '_', '\', '.' or '-' comes right before the '@'. So " @pro" matches with
        // name "pro", but "a@b" does not. An absent group reads as "".
        annotationRegex.find(prefix)?.let { m ->
            val inlineStart = contentStart + m.range.first
            return Segment.Param(m.groupValues[1], inlineStart until skipIdentifier(offset))
        }
        // "${na" gives braced = true and prefix "na". "$na" gives braced = false. A bare "$" gives
        // an empty prefix.
        templateRegex.find(prefix)?.let { m ->
            val inlineStart = contentStart + m.range.first
            return Segment.Variable(
                prefix = m.groupValues[2],
                replace = inlineStart until skipIdentifier(offset),
                braced = m.groupValues[1].isNotEmpty(),
            )
        }

        val receiver = tokens.subList(0, index)
        val lastToken = receiver.lastOrNull()
        // When the string directly follows a colon, the option is the token before that colon.
        // Otherwise an enclosing key is looked for.
        val selectorName = if (lastToken?.kind == TokenKind.COLON) receiver.getOrNull(receiver.size - 2)?.text else null
        val keyAndIndex = if (selectorName == null) findKeyAndIndex(receiver) else null
        // The keepFiles case returns an empty key, which becomes a null option here but still
        // shortens the receiver below.
        val selector = selectorName ?: keyAndIndex?.first?.takeIf { it.isNotEmpty() }
        // In a closed string, the replacement stops before the closing quote(s). In an
        // unterminated one, it runs to the token end.
        val replaceEnd = if (isClosedString(token)) token.end - (if (isMultiline) 3 else 1) else token.end
        // With a wrapping comma found, call-site parsing sees only the tokens before it.
        val regularReceiver = keyAndIndex?.let { receiver.subList(0, it.second) } ?: receiver
        return Segment.InString(
            prefix = prefix,
            replace = contentStart until replaceEnd,
            call = CallSiteParser.parseCallSite(text, regularReceiver, token.start),
            option = selector,
        )
    }

    // 从后往前找包裹当前位置的配置 key。
    private fun findKeyAndIndex(receiverTokens: List<Token>): Pair<String, Int>? {
        val wrapperIndex = findOpenIndex(receiverTokens) ?: return null
        // The key is the token two places before the comma, and only when a colon sits between
        // them.
        val selectorName = if (receiverTokens.getOrNull(wrapperIndex - 1)?.kind == TokenKind.COLON) receiverTokens.getOrNull(wrapperIndex - 2)?.text else null
        val keepFiles = receiverTokens.getOrNull(wrapperIndex - 1)?.kind == TokenKind.EQUALS && receiverTokens.getOrNull(wrapperIndex - 2)?.text == "keepFiles"
        return when {
            selectorName != null -> selectorName to wrapperIndex
            keepFiles -> "" to wrapperIndex
            else -> null
        }
    }

    // 从后往前按嵌套深度找最近的外层包裹 token，只接受 COMMA。
    private fun findOpenIndex(receiverTokens: List<Token>): Int? {
        var depth = 0
        for (i in receiverTokens.indices.reversed()) {
            val t = receiverTokens[i].kind
            // A closing paren raises depth and its opening paren lowers it again, so a comma or
            // assign nested inside a call at the right is skipped rather than taken.
            if (t == TokenKind.RPAREN) depth++ else if (t == TokenKind.LPAREN) depth--
            val isWrapper = t == TokenKind.COMMA || t == TokenKind.EQUALS
            // The first wrapper at depth 0 decides the result: a comma returns its index, while an
            // assignment ends the search with null.
            if (isWrapper && depth == 0) return if (t == TokenKind.COMMA) i else null
        }
        return null
    }

    // 光标在字符串 token 内部，或字符串尚未闭合。
    private fun isUnterminated(token: Token, offset: Int) = offset < token.end || !isClosedString(token)

    private fun isClosedString(token: Token): Boolean {
        val s = text.substring(token.start, token.end)
        // A triple-quoted string needs at least six characters and a closing triple quote.
        if (s.startsWith("\"\"\"")) return s.length >= 6 && s.endsWith("\"\"\"")
        if (s.length < 2 || !s.endsWith('"')) return false
        val body = s.dropLast(1)
        var i = body.lastIndex
        // The closing quote is escaped when an odd number of backslashes precede it. "a\" (one
        // backslash) is open, and "a\\" (two) is closed.
        while (i > -1 && body[i] == '\\') i--
        val trailing = if (i > -1) body.substring(i + 1) else body
        return trailing.length % 2 == 0
    }

    private fun skipIdentifier(offset: Int): Int {
        var i = offset
        while (i < text.length && isIdentifierChar(text[i])) i++
        return i
    }

    private fun isIdentifierChar(c: Char) = c.isLetterOrDigit() || c == '_' || c == '.'

    /**
     * Line numbers are 1-based: the count of newlines before the offset, plus one. The offset is
     * clamped to the text length, so offsets past the end do not throw.
     */
    private fun lineNumberAt(offset: Int) = text.substring(0, offset.coerceAtMost(text.length)).count { it == '\n' } + 1

    companion object {
        private val annotationRegex = Regex("""(?<![A-Za-z0-9_\\.-])@([A-Za-z_][\w.]*)?$""")
        /**
         * These are the tokens that keep a condition call in argument completion instead of
         * expression completion.
         */
        private val logicalOperators = setOf("&&", "||", "!")
        private val equalityOperators = setOf("==", "!=")
        private val templateRegex = Regex("""\$(\{)?([A-Za-z_]\w*)?$""")
    }
}
