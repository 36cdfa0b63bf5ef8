package editor

/**
 * Token kinds the lexer emits. Keywords, true and false are [IDENTIFIER]s; `//` comments are not
 * tokens (they are listed in [ParseResult.comments]); [NEWLINE] is declared but never emitted.
 */
enum class TokenKind {
    IDENTIFIER,
    NUMBER,
    STRING,
    ANNOTATION,
    VARIABLE,
    LPAREN,
    RPAREN,
    LBRACKET,
    RBRACKET,
    LBRACE,
    RBRACE,
    COMMA,
    DOT,
    COLON,
    SEMICOLON,
    EQUALS,
    OPERATOR,
    /**
     * Emitted only for an @ not followed by an identifier start.
     */
    AT,
    /**
     * Emitted as a token, but skipped by the statement checks.
     */
    BLOCK_COMMENT,
    NEWLINE,
}
