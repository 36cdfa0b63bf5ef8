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
    val lazyMap: ParseResult by lazy { SyntaxParser.parse(source, settings.functions) }

    /** The errors and warnings of the text, in offset order. */
    val outline: List<Diagnostic> by lazy { DiagnosticsCollector.collectDiagnostics(source, lazyMap, settings) }

    private val completion by lazy { CompletionProvider(source, lazyMap.tokens, lazyMap.comments, settings) }

    private val signatures by lazy { DsSignatureProvider(source, lazyMap.tokens, lazyMap.comments, settings) }

    fun suggestionsAt(offset: Int): List<CompletionItem> = completion.suggest(offset)

    /** What kind of screen value the argument or string at [offset] takes, if any. */
    fun hintAt(offset: Int): SemanticTarget? = completion.kindAt(offset)

    /** The launch's app ids when [offset] is in one of its `keepFiles` strings. */
    fun symbolAt(offset: Int): EditorAppIds? = completion.signatureAt(offset)

    /** Signature help for the call around [offset]: the enclosing call's signature. */
    fun hoverAt(offset: Int): DsSignature? = signatures.signatureHelp(offset)

    /** Docs for the command, option or function at [offset]. */
    fun scopeAt(offset: Int): DsHover? = signatures.hoverAt(offset)
}
