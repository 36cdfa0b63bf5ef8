package editor

/**
 * One flow text with its project: parsed once, on first use, and asked for completion, signature
 * help, docs and diagnostics. Safe to use from several threads.
 */
class DsDocument(
    val source: String,
    private val settings: DsProjectData,
    private val symbols: Map<String, List<String>>,
) {
    /**
     * lazy is synchronized by default, so concurrent first reads parse only once. Every query
     * below goes through this parse.
     */
    val parsed: ParseResult by lazy { SyntaxParser.parse(source, settings.functions) }

    /** The errors and warnings of the text, in offset order. */
    val diagnostics: List<Diagnostic> by lazy { DiagnosticsCollector.collectDiagnostics(source, parsed, settings) }

    /**
     * Both providers read the one parse and are built on their first request.
     */
    private val completion by lazy { CompletionProvider(source, parsed.tokens, parsed.comments, settings) }

    private val signatures by lazy { DsSignatureProvider(source, parsed.tokens, parsed.comments, settings) }

    fun suggestionsAt(offset: Int): List<CompletionItem> = completion.suggest(offset)

    /** What kind of screen value the argument or string at [offset] takes, if any. */
    fun kindAt(offset: Int): SemanticTarget? = completion.kindAt(offset)

    /** The launch's app ids when [offset] is in one of its `keepFiles` strings. */
    fun appIdsAt(offset: Int): EditorAppIds? = completion.appIdsAt(offset)

    /** Signature help for the call around [offset]: the enclosing call's signature. */
    fun signatureHelpAt(offset: Int): DsSignature? = signatures.signatureHelp(offset)

    /** Docs for the command, option or function at [offset]. */
    fun hoverAt(offset: Int): DsHover? = signatures.hoverAt(offset)
}
