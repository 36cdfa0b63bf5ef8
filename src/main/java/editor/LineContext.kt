package editor

/** What the lines before a position say about it. */
object LineContext {
    /**
     * The profile imported by the last `use(@profile.<name>)` among `lines[0..index]`, or null; a
     * later `use` overrides an earlier one, as in [ParamUsageChecker].
     */
    fun resolve(lines: List<String>, index: Int): String? =
        lines.take(index + 1)
            .lastOrNull { !ParamSyntax.isCommentLine(it) && ParamSyntax.isUseDirective(it) }
            ?.let(ParamSyntax::importedProfileName)
}
