package editor

/** True when [seg] is in the `keepFiles` option of a `launchApp` call, or in a `keepFiles`
 *  modifier call chained on `launchApp`. */
fun isKeepFilesLaunch(seg: Segment.InString): Boolean {
    val call = seg.call ?: return false
    return when {
        seg.option != null -> seg.option == "keepFiles" && call.name == "launchApp" && !call.modifier
        call.modifier -> call.name == "keepFiles" && call.root == "launchApp"
        else -> false
    }
}

/** File/folder completions for [paths] matching [typed], at most 500. */
fun fileCompletions(paths: List<String>, typed: String, exclude: Set<String>, replaceRange: IntRange): List<CompletionItem> =
    paths.asSequence().filter { matchesFilter(typed, exclude, it) }.take(500).map { toFileEntry(replaceRange, it) }.toList()

/** Texts of the other argument tokens in the same group as the argument at [offset]. */
fun siblingArgumentTexts(tokens: List<Token>, offset: Int): Set<String> {
    val current = tokens.indexOfFirst { it.start <= offset && offset <= it.end && it.kind == TokenKind.STRING }
    if (current < 0) return emptySet()
    return (argumentsAtDepth(tokens, current - 1 downTo 0, true) + argumentsAtDepth(tokens, current + 1 until tokens.size, false))
        .map { LineIndexer.unquote(tokens[it].text) }.toSet()
}

/** Argument indices at the starting nesting depth along [indices]; stops when leaving the enclosing group. */
private fun argumentsAtDepth(tokens: List<Token>, indices: IntProgression, backwards: Boolean): List<Int> {
    val result = mutableListOf<Int>()
    var depth = 0
    for (i in indices) {
        val delta = balanceDelta(tokens[i].kind)
        val step = if (backwards) -delta else delta
        if (step < 0 && depth == 0) return result
        depth += step
        if (depth == 0 && tokens[i].kind == TokenKind.STRING) result += i
    }
    return result
}

private val PLATFORM_BY_KEY = mapOf("androidAppId" to "android", "iosAppId" to "iOS")

/** Extract a script's `launchApp(...)` app IDs (Android / iOS / generic) from its token stream,
 *  using the last `launchApp` ending at or before [bodyStart]. Reads both
 *  `launchApp('p', …, androidAppId = 'p')` & `launchApp('p').android('p')`. */
fun extractAppIds(tokens: List<Token>, bodyStart: Int): EditorAppIds {
    val launch = tokens.indexOfLast { it.end <= bodyStart && it.kind == TokenKind.IDENTIFIER && it.text == "launchApp" }
        .takeIf { it >= 0 && tokens.getOrNull(it + 1)?.kind == TokenKind.LPAREN } ?: return EditorAppIds()

    val args = findBalancedIndices(tokens, launch + 1)
    // `name = <path>` inside launchApp(...) → key  e.g. `androidAppId`/`iosAppId` (platform key) or `appId`
    val byKey = mutableMapOf<String, String?>()
    for (i in args) platformKeyAt(tokens, i)?.let { k -> byKey[PLATFORM_BY_KEY[k] ?: k] = LineIndexer.unquote(tokens[i].text) }
    // positional first arg → generic id (only if nothing explicit)
    args.firstOrNull { it == launch + 2 }?.let { byKey.putIfAbsent("appId", LineIndexer.unquote(tokens[it].text)) }
    // `launchApp(...).android('p')` / `.iOS('p')` chained calls after launchApp(
    for ((key, value) in collectPlatformPairs(tokens, launch + 1)) byKey.putIfAbsent(key, value)

    return EditorAppIds(android = byKey["android"].nonBlankPath(), ios = byKey["iOS"].nonBlankPath(), generic = byKey["appId"].nonBlankPath())
}

/** Each `.<name>('<id>')` after the `launchApp(...)` balanced group whose name is a platform name. */
private fun collectPlatformPairs(tokens: List<Token>, openParen: Int): List<Pair<String, String>> {
    val result = mutableListOf<Pair<String, String>>()
    var i = findBalanceEnd(tokens, openParen) + 1
    while (tokens.getOrNull(i)?.kind == TokenKind.DOT && tokens.getOrNull(i + 2)?.kind == TokenKind.LPAREN) {
        val name = tokens[i + 1].text
        val value = tokens.getOrNull(i + 3)?.takeIf { it.kind == TokenKind.STRING }
        if (value != null && PLATFORM_BY_KEY.containsValue(name)) result += name to LineIndexer.unquote(value.text)
        i = findBalanceEnd(tokens, i + 2) + 1   // continue past this chained `.name( … )`
    }
    return result
}

private fun platformKeyAt(tokens: List<Token>, i: Int): String? {
    val key = tokens.getOrNull(i - 2)?.text ?: return null
    if (tokens[i - 1].kind != TokenKind.EQUALS) return null
    return if (key == "appId" || key in PLATFORM_BY_KEY) key else null
}

/** Null for a blank id or one containing `$` or `@`. */
private fun String?.nonBlankPath(): String? = takeIf {
    !it.isNullOrBlank() && !it.contains('$') && !it.contains('@') // skip values with `$` / `@` placeholders
}

/** Argument tokens directly inside the group opened at [openParen]. */
private fun findBalancedIndices(tokens: List<Token>, openParen: Int): List<Int> {
    val end = findBalanceEnd(tokens, openParen)
    return (openParen..end).filter { tokens[it].kind == TokenKind.STRING && countBalance(tokens, openParen, it) == 1 }
}
private fun countBalance(tokens: List<Token>, from: Int, to: Int) = (from until to).sumOf { balanceDelta(tokens[it].kind) }
private fun findBalanceEnd(tokens: List<Token>, openParen: Int): Int {
    var balance = 0
    for (i in openParen until tokens.size) { balance += balanceDelta(tokens[i].kind); if (balance == 0) return i }
    return tokens.size - 1
}
private fun balanceDelta(kind: TokenKind) = when (kind) {
    TokenKind.LPAREN, TokenKind.LBRACKET -> 1; TokenKind.RPAREN, TokenKind.RBRACKET -> -1; else -> 0
}

/** Case-insensitive name match that excludes names in [exclude]. */
private fun matchesFilter(typed: String, exclude: Set<String>, name: String) =
    name.contains(typed, ignoreCase = true) && name.removeSuffix("/") !in exclude

private fun toFileEntry(replaceRange: IntRange, name: String) =
    CompletionItem(name, if (name.endsWith("/")) "folder" else "file", "", StringEscaper.escape(name.removeSuffix("/")), replaceRange, TokenType.TEXT)
