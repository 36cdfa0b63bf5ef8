/*
 * Computes what Enter inserts on one line, returning the whole new text and caret offset.
 * continueComment and indentAfterBracket return null when their case does not apply, while
 * newLineIndent always returns a result. Each branch builds prefixText, a newline, the new indent,
 * then the text moved from after the caret.
 */
package editor

internal class EnterKeyContext(
    private val lineText: String,
    private val caretIndex: Int,
    private val lineStart: Int,
    private val restStart: Int,
    private val lineBeforeCaret: String,
    private val textAfterCaret: String,
    private val indent: String,
    private val state: EnterContext,
    private val smartIndent: Boolean,
    private val prefixText: String,
) {
    private val indentWithUnit: String = indent + indentUnit

    private fun buildResult(
        newLineIndent: String,
        trailingCaretBody: String,
        suppressCompletion: Boolean,
    ): EnterInsertResult {
        // The caret goes after the newline and indent: prefixText "ab" and a four-space indent
        // give 2 + 1 + 4 = 7.
        val newText = prefixText + "\n" + newLineIndent + trailingCaretBody
        return EnterInsertResult(
            text = newText,
            caret = prefixText.length + 1 + newLineIndent.length,
            suppressCompletion = suppressCompletion,
        )
    }

    fun continueComment(): EnterInsertResult? {
        // The caret must be past the "//" marker: with the comment at 4, the caret must be at 6 or
        // later.
        if (state.commentIndex < 0 || state.commentIndex >= caretIndex - 1) return null
        // Enter before only whitespace does not continue the comment.
        if (textAfterCaret.isBlank()) return null
        // A space after the existing "//" is copied to the new marker.
        val commentSuffix = lineText.getOrNull(state.commentIndex + 2)
        val prefix = if (commentSuffix == ' ') "// " else "//"
        val newLineIndent = indent + prefix
        val body = lineText.substring(caretIndex).trimStart(' ', '\t')
        return buildResult(newLineIndent, body, suppressCompletion = false)
    }

    fun indentAfterBracket(): EnterInsertResult? {
        // With a comment present, the bracket is sought in the code before it.
        val contentBeforeCaret = if (state.commentIndex >= 0) {
            lineText.substring(lineStart, state.commentIndex).trimEnd()
        } else {
            lineBeforeCaret.trimEnd()
        }
        val lastChar = contentBeforeCaret.lastOrNull()
            ?.takeIf { !state.endsInString }
            ?.takeIf { it in "{[(" }
            ?: return null

        val trimmedAfterCaret = textAfterCaret.trimStart()
        if (smartIndent && state.commentIndex < 0) {
            val nextChar = trimmedAfterCaret.firstOrNull()
            // For a caret between an opener and its closer, as in "f(|)", the closer moves to its
            // own line at the old indent and the caret moves to an indented blank line.
            if (nextChar == closingBracket(lastChar)) {
                val leadingSpaces = textAfterCaret.length - trimmedAfterCaret.length
                val trailing = lineText.substring(caretIndex + leadingSpaces)
                val newText = prefixText + "\n" + indentWithUnit + "\n" + indent + trailing
                return EnterInsertResult(
                    text = newText,
                    caret = prefixText.length + 1 + indentWithUnit.length,
                    suppressCompletion = true,
                )
            }
        }

        if (textAfterCaret.isNotBlank()) return null

        val rest = lineText.substring(restStart)
        // A closing brace is added only when isBraceBalanced is false at the brace's offset.
        val shouldAutoInsertClosing = lastChar == '{'
            && smartIndent
            && !lineText.isBraceBalanced(lineStart + contentBeforeCaret.length - 1)

        return if (shouldAutoInsertClosing) {
            val newText = prefixText + "\n" + indentWithUnit + "\n" + indent + "}" + rest
            EnterInsertResult(
                text = newText,
                caret = prefixText.length + 1 + indentWithUnit.length,
                suppressCompletion = true,
            )
        } else {
            val newText = prefixText + "\n" + indentWithUnit + rest
            EnterInsertResult(
                text = newText,
                caret = prefixText.length + 1 + indentWithUnit.length,
                suppressCompletion = false,
            )
        }
    }

    fun newLineIndent(): EnterInsertResult {
        // One extra level is added only when the rest of the line is blank, outside comments and
        // strings, and state.unclosed is positive.
        val addIndentLevel = smartIndent
            && textAfterCaret.isBlank()
            && state.commentIndex < 0
            && !state.endsInString
            && state.unclosed > 0
        val contextIndent = resolveContinuationIndent(lineText, state, lineBeforeCaret, textAfterCaret, restStart)
        // A non-null result from resolveContinuationIndent overrides both indents.
        val newLineIndent = contextIndent ?: if (addIndentLevel) indentWithUnit else indent
        val trailing = lineText.substring(caretIndex)
        val newText = prefixText + "\n" + newLineIndent + trailing
        return EnterInsertResult(
            text = newText,
            caret = prefixText.length + 1 + newLineIndent.length,
            suppressCompletion = false,
        )
    }
}
