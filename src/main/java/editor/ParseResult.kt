package editor

/**
 * What [SyntaxParser.parse] gives: the tokens in offset order, the comment ranges (`//` to the end
 * of the line, and block comments; inclusive) and the syntax diagnostics.
 */
class ParseResult(
    val tokens: List<Token>,
    val comments: List<IntRange>,
    val diagnostics: List<RawDiagnostic>,
)
