/*
 * Works out signature help and hover text for a DS script from its source text and token list. For
 * signature help, it parses the call site from the tokens ending before the cursor. It then
 * resolves that call against, in order, user functions, `args` placeholder hints, known call
 * sites, builtin catalog entries or query functions, and command docs with their options. Each
 * result becomes a label with a character range for every parameter. For hover, it takes the token
 * under the cursor, sends annotations to translation and param profile lookup, and tries several
 * lookups in turn for identifiers.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog
import ge.devtool.app.e2e.engine.ds.DsCommandDoc

class DsSignatureProvider(
    private val source: String,
    private val tokens: List<Token>,
    private val ranges: List<IntRange>,
    private val context: DsProjectData,
) {
    /**
     * Built once from the project functions and the full token list, so the same lookups serve
     * both signature help and hover.
     */
    private val resolver = FunctionSuggestionProvider(context.functions, tokens)

    fun signatureHelp(offset: Int): DsSignature? {
        // Only tokens ending at or before the cursor count, so a token the cursor sits inside is
        // left out of the call site.
        val upTo = tokens.filter { it.end <= offset }
        val call = CallSiteParser.parseCallSite(source, upTo, offset)

        // A plain `if` call gets no signature, while the modifier form still goes on to
        // resolution.
        if (call != null && call.name == "if" && !call.modifier) {
            return null
        }

        return resolveSignature(offset)
    }

    private fun resolveSignature(offset: Int): DsSignature? {
        // An offset inside any of the given ranges gets no signature at all.
        if (CompletionResolver(source, tokens, ranges).isInRanges(offset)) {
            return null
        }

        val upTo = tokens.filter { it.end <= offset }
        val call = CallSiteParser.parseCallSite(source, upTo, offset) ?: return null

        // A user `fun` shadows anything else.
        val user = resolver.findFunctionAt(call)
        // For a user function, the active parameter comes from the option name found before an `=`
        // around the cursor.
        if (user != null) {
            return buildSignature(
                user.name,
                resolver.parameterLabels(user),
                resolver.parameterIndex(user, findEnclosingCommand(upTo)),
                "Function in ${user.sourceFile}",
            )
        }

        // Modifier calls never look up a command doc, so a modifier sharing a command's name falls
        // through to the flag catalog instead.
        val doc = if (call.modifier) null else findCommandDoc(call.name)

        if (call.name == "args" && !call.modifier) {
            val hintedArgs = SignatureFormatter.placeholderHints(call.valueOf)
            if (hintedArgs != null) {
                // Placeholder hints for `args` always mark the first parameter as active.
                return buildSignature("args", hintedArgs, 0, describeValueDoc(call.valueOf))
            }
        }

        val knownCall = call.findKnownCallSite()
        if (knownCall != null) {
            val hints = SignatureFormatter.argumentHints(knownCall)
            return buildSignature(
                call.name,
                hints,
                if (hints.isEmpty()) -1 else minOf(call.argIndex, hints.lastIndex),
                knownCall.description,
            )
        }

        if (doc == null) {
            val (def, desc) = findEntryPair(call.name, call.modifier) ?: return null
            val hints = SignatureFormatter.tokenHints(def)
            return buildSignature(
                call.name,
                hints,
                if (hints.isEmpty()) -1 else minOf(call.argIndex, hints.lastIndex),
                desc,
            )
        }

        // The command signature label, when present, comes before one label per option, so option
        // positions shift by the subject offset used in optionIndex.
        val labels = listOfNotNull(SignatureFormatter.commandSignature(doc)) +
            doc.options.map { SignatureFormatter.optionSignature(it) }

        return buildSignature(
            doc.name,
            labels,
            optionIndex(doc, call, findEnclosingCommand(upTo)),
            doc.description,
        )
    }

    private fun findEntryPair(name: String, modifier: Boolean): Pair<String, String>? {
        // A builtin must match both the name and whether it is a flag, and query functions are
        // tried only for non-modifier calls.
        val entry = DsCatalog.builtins().find { it.name == name && it.isFlag == modifier }
        if (entry != null) return entry.params to entry.description

        if (modifier) return null
        val func = DsKeywords.queryFunctions.find { it.name == name } ?: return null
        return func.params to func.doc
    }

    private fun optionIndex(doc: DsCommandDoc, call: DsCallSite, option: String?): Int {
        // With a subject, option positions move up by one, so an option at index 2 is reported as
        // 3, and an unknown option name gives -1.
        val offset = if (doc.subject != null) 1 else 0

        if (option != null) {
            val index = doc.options.indexOfFirst { it.name == option }
            return if (index < 0) -1 else index + offset
        }

        // With no option name, the subject is active only before any argument is typed, while the
        // cursor is on the first argument.
        return if (call.args.isEmpty() && call.argIndex == 0 && doc.subject != null) {
            0
        } else {
            -1
        }
    }

    /**
     * A missing or blank option description falls back to the fixed text.
     */
    private fun describeValueDoc(option: String?): String =
        option?.let { SignatureFormatter.findArgsOption(it) }
            ?.description
            ?.takeIf { it.isNotBlank() }
            ?: "Names and their values"

    /**
     * The hover documentation for the identifier under [offset], or null. The
     * range is the word being hovered.
     */
    fun hoverAt(offset: Int): DsHover? {
        // Spans are half-open, so an offset equal to a token's end is not on that token.
        val index = tokens.indexOfFirst { offset in it.start until it.end }
        val token = tokens.getOrNull(index) ?: return null
        val range = token.start until token.end

        return when (token.kind) {
            TokenKind.ANNOTATION -> hoverParamProfile(token.text, range)

            TokenKind.IDENTIFIER -> hoverOption(token, index, range)

            else -> null
        }
    }

    private fun hoverOption(token: Token, index: Int, range: IntRange): DsHover? {
        val name = token.text

        // `sync-mode` documents from the command being configured, not a command by
        // that name.
        val docBefore = tokens.getOrNull(index + 1)
        // A name followed by `=` is treated as an option of the call around it, found by parsing
        // only the tokens before it, with common options searched too.
        if (docBefore?.kind == TokenKind.EQUALS) {
            val call = CallSiteParser.parseCallSite(source, tokens.subList(0, index), token.start)
            val doc = call
                ?.let { findCommandDoc(it.name) }
                ?.let { (it.options + DsCatalog.commonOptions).find { opt -> opt.name == name } }

            if (doc != null) {
                // Allowed values are joined for the title, so values `a` and `b` give `name = a |
                // b`, and without them the type is shown.
                val value = doc.allowedValues.takeIf { it.isNotEmpty() }?.joinToString(" | ") ?: doc.type
                val body = buildString {
                    append(doc.description)
                    doc.default?.let { append("\nDefault: ").append(it) }
                }
                return DsHover(range, "$name = $value", body)
            }
        }

        // A name right after a `-` operator is read as a flag.
        val isFlag = tokens.getOrNull(index - 1)?.let { it.kind == TokenKind.OPERATOR && it.text == "-" } == true

        hoverParamValue(name, index, isFlag, range)?.let { return it }

        val catalogEntry = DsCatalog.builtins().find { it.name == name && isFlag == it.isFlag }
        if (catalogEntry != null) {
            return DsHover(range, catalogEntry.name + "(" + catalogEntry.params + ")", catalogEntry.description)
        }

        val command = findCommandDoc(name)
        if (command != null) {
            val title = command.subject?.let { "$name($it)" } ?: name
            return DsHover(range, title, command.description, command.example)
        }

        // Query functions match only when the name is directly followed by `(`.
        val functionCall = tokens.getOrNull(index + 1)?.kind == TokenKind.LPAREN
        return hoverFunctionValue(name, functionCall, range)
    }

    private fun hoverParamValue(name: String, index: Int, isFlag: Boolean, range: IntRange): DsHover? {
        if (tokens.getOrNull(index + 1)?.kind != TokenKind.LPAREN) return null

        // For a flag, the command is the token before the `-`, and it must be a known command name
        // or no param hover is given.
        val command = tokens.getOrNull(index - 2)?.text
            ?.takeIf { isFlag && resolver.isCommandName(it) }

        if (isFlag && command == null) return null

        val func = resolver.findFunction(name, command) ?: return null
        return resolver.signatureHelp(func, range)
    }

    private fun hoverFunctionValue(name: String, functionCall: Boolean, range: IntRange): DsHover? {
        val function = DsKeywords.queryFunctions.find { functionCall && it.name == name }
        if (function != null) {
            return DsHover(range, "$name(${function.params})", function.doc)
        }

        // A name found in the renamed map gets a hover that points to the name to write instead.
        val replacement = DsCatalog.renamedNames()[name] ?: return null
        return DsHover(range, name, "Old name: write `$replacement`")
    }

    private fun hoverParamProfile(name: String, range: IntRange): DsHover {
        val key = name.removePrefix("@")

        // Look in the translation profiles first, then in the param profiles.
        context.translations?.profiles.orEmpty().forEach { profile ->
            profile.defs.find { "${profile.namespace}.${it.key}" == key }?.let { param ->
                val body = param.translations.entries.joinToString("\n") { formatEntry(it) }
                return DsHover(range, name, body)
            }
        }

        val paramName = key.substringAfterLast('.')
        val parts = key.split('.')
        // A namespace is read only from a key of exactly three parts starting with `profile`, so
        // `profile.login.user` gives namespace `login` and name `user`, while `a.user` matches
        // every profile holding `user`.
        val namespace = parts.getOrNull(1).takeIf { parts.size == 3 && parts[0] == "profile" }

        val sources = context.paramProfiles.filter { profile ->
            paramName in profile.params && (namespace == null || profile.name == namespace)
        }

        if (sources.isEmpty()) {
            return DsHover(range, name, "No param profile has this key")
        }

        val where = sources.joinToString { it.name }
        return DsHover(range, name, "Param in $where; the run puts its value in")
    }

    // Walks back from the end to find the name before an `=` at the same nesting level.
    private fun findEnclosingCommand(tokens: List<Token>): String? {
        // Counts closing brackets seen while walking back, so a bracketed group before the cursor
        // is skipped.
        var parenDepth = 0
        for (i in tokens.indices.reversed()) {
            when (tokens[i].kind) {
                TokenKind.RPAREN, TokenKind.RBRACKET -> parenDepth++
                TokenKind.LPAREN, TokenKind.LBRACKET -> {
                    // Reaching an unmatched opener or a top-level comma before any `=` means the
                    // cursor's argument has no option name.
                    if (parenDepth == 0) return null
                    parenDepth--
                }

                TokenKind.COMMA -> if (parenDepth == 0) return null
                TokenKind.EQUALS -> {
                    // For `opt = f(a)` with the cursor after `)`, the group is skipped and `opt`
                    // is returned.
                    if (parenDepth == 0) return tokens.getOrNull(i - 1)?.text
                }

                else -> {}
            }
        }

        return null
    }

    private fun buildSignature(name: String, labels: List<String>, index: Int, doc: String): DsSignature {
        val label = StringBuilder()
        val parameters = mutableListOf<IntRange>()

        label.append(name).append('(')
        labels.forEachIndexed { i, part ->
            if (i > 0) {
                label.append(", ")
            }

            val start = label.length
            label.append(part)
            // Each range covers only that part's text, so `go` with parts `a` and `bc` gives
            // `go(a, bc)` with ranges 3..3 and 6..7.
            parameters.add(start until label.length)
        }

        label.append(')')
        return DsSignature(label.toString(), parameters, index, doc)
    }

    private fun findCommandDoc(name: String): DsCommandDoc? =
        DsCatalog.commands.find { it.name == name }

    private fun formatEntry(entry: Map.Entry<String, String>): String =
        "${entry.key}: ${entry.value}"
}
