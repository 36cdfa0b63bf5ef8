package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/**
 * Computes completion suggestions, positions their popup and applies the chosen one.
 */
class SuggestionController(
    private val state: EditorState2,
    private val onTextChange: (String) -> Unit,
    private val parser: SignatureSource,
    private val listener: SchemaDocsController,
    private val lineMap: Map<Int, Int>,
    private val lineHeight: Float,
    private val scrollState: ScrollState,
    private val density: Density,
    private val onMentionChange: (query: EditorAppIds, mention: Boolean) -> Unit,
    private val onDismiss: () -> Unit
) {
    fun clearSuggestions() {
        state.completionItems.value = emptyList()
        state.completionIndex.value = 0
        state.argsMode.value = false
    }

    /** Recompute suggestions for [value]. [autoOpen] also notifies the hint and symbol callbacks. */
    fun updateSuggestions(value: TextFieldValue, explicitRequest: Boolean, typed: Boolean, autoOpen: Boolean = explicitRequest || typed) {
        if (!value.selection.collapsed) {
            clearSuggestions()
            return
        }
        val caret = value.selection.start.coerceIn(0, value.text.length)
        val docs = this.parser.entryFor(value.text)
        val list = docs.suggestionsAt(caret)
        val sig = docs.kindAt(caret)
        val mention = docs.appIdsAt(caret)
        val shouldClearStickyHelp = explicitRequest || typed
        if (sig != null && autoOpen) {
            this.onDismiss()
        }
        if (mention != null && autoOpen) {
            this.onMentionChange(mention, explicitRequest)
        }
        val isArgumentContext = sig != null || mention != null
        val argsMode = shouldClearStickyHelp && isArgumentContext && list.none { it.type == TokenType.TEXT }
        if (list.isNotEmpty() && shouldShowSuggestions(value.text, caret, list, isArgumentContext, explicitRequest, typed)) {
            this.state.argsMode.value = argsMode
            this.state.completionItems.value = list
            this.state.completionIndex.value = 0
            updatePopupOffset(value.text, caret, list.first().replace.first)
            return
        }
        clearSuggestions()
        this.state.argsMode.value = argsMode
    }

    /**
     * Decide whether [list] should surface as a popup at [caret] in [text].
     * An [explicitRequest] always shows it. Without [userRequested] the popup only
     * stays when suggestions are already showing. A list made only of text entries
     * shows in an argument context ([isArgumentContext]); otherwise the caret must be
     * past the start of the replaced token or right after one of `.`, `@` or `$`.
     */
    private fun shouldShowSuggestions(
        text: String,
        caret: Int,
        list: List<CompletionItem>,
        isArgumentContext: Boolean,
        explicitRequest: Boolean,
        userRequested: Boolean
    ): Boolean {
        if (explicitRequest) return true
        if (!userRequested && this.state.completionItems.value.isEmpty()) return false
        if (list.all { it.type == TokenType.TEXT }) {
            return isArgumentContext
        }
        val distance = list.firstOrNull()?.let {
            (caret - it.replace.first).coerceAtLeast(0)
        } ?: 0
        val precededByTrigger = text.getOrNull(caret - 1)?.let { it in ".@$" } ?: false
        return distance > 0 || precededByTrigger
    }

    /** Position the popup for the caret's line, aligned with [startOffset] when possible. */
    private fun updatePopupOffset(text: String, caret: Int, startOffset: Int) {
        val prefix = text.substring(0, caret)
        val line = prefix.count { it == '\n' }
        val rawDisplayLine = this.lineMap[line] ?: line
        val tap = this.state.fieldOrigin.value
        val offset = PopupGeometry.calculatePopupOffset(
            lineIndex = rawDisplayLine,
            lineHeightPx = this.lineHeight,
            scrollOffset = this.scrollState.value,
            barOffset = tap,
            density = this.density
        )
        
        val cursorX = computeCursorX(text, startOffset, rawDisplayLine)
        this.state.completionAnchor.value = if (cursorX != null) {
            offset.copy(x = cursorX)
        } else {
            offset
        }
    }

    private fun computeCursorX(text: String, startOffset: Int, displayLine: Int): Int? {
        val layout = this.state.layoutResult.value ?: return null
        val prefix = text.substring(0, startOffset.coerceIn(0, text.length))
        val line = prefix.count { it == '\n' }
        
        if (this.state.foldedPairs.value.isNotEmpty()) {
            if (!lineMap.containsKey(line)) return null
        }
        if (displayLine >= layout.lineCount || startOffset > text.length) return null

        val lineStart = layout.getLineStart(displayLine)
        val lineEnd = layout.getLineEnd(displayLine)
        val linePrefixLen = startOffset - (text.lastIndexOf('\n', startOffset - 1) + 1)
        val hitX = layout.getHorizontalPosition((lineStart + linePrefixLen).coerceAtMost(lineEnd), true)

        val paddingPx = with(this.density) { CompletionPopup.listPadding.toPx() }
        return PopupGeometry.diffOffset(this.state.fieldOrigin.value.x, this.state.scrollState.value, hitX, paddingPx)
    }

    /**
     * Recompute suggestions for the current text and keep the highlighted item
     * selected when it is still listed. Does nothing unless the popup is in argument
     * mode or suggestions are showing in a hint or symbol context.
     */
    fun refreshSelectedIndex() {
        val value = this.state.textFieldValue.value
        val caret = value.selection.start.coerceIn(0, value.text.length)
        val hasSign = this.state.completionItems.value.isNotEmpty()
        val docs = this.parser.entryFor(value.text)
        val sig = hasSign && (docs.kindAt(caret) != null || docs.appIdsAt(caret) != null)
        if (!this.state.argsMode.value && !sig) return
        
        val selectedLabel = this.state.completionItems.value.getOrNull(this.state.completionIndex.value)?.label
        updateSuggestions(value, explicitRequest = false, typed = true, autoOpen = false)
        val newIndex = this.state.completionItems.value.indexOfFirst { it.label == selectedLabel }
        if (newIndex >= 0) {
            this.state.completionIndex.value = newIndex
        }
    }

    /** Replace the token under the cursor with the currently highlighted suggestion. */
    fun applySuggestion() {
        val item = this.state.completionItems.value.getOrNull(this.state.completionIndex.value) ?: return
        val text = this.state.textFieldValue.value.text
        val info = buildReplacement(text, item)
        val newText = text.substring(0, info.start) + info.insert + text.substring(info.end)
        val newCursor = TextFieldValue(newText, androidx.compose.ui.text.TextRange(info.start + info.cursor))
        this.state.textFieldValue.value = newCursor
        this.state.snapshot.push(newCursor, false)
        this.onTextChange(newText)
        val editedRange = info.start..(info.start + info.insert.length)
        val outline = this.parser.entryFor(newText).diagnostics
        val retainedDiagnostics = ArrayList<Diagnostic>()
        for (diagnostic in outline) {
            val inside = editedRange.first <= diagnostic.range.first && diagnostic.range.first <= editedRange.last ||
                editedRange.first <= diagnostic.range.last && diagnostic.range.last <= editedRange.last
            if (!inside) {
                retainedDiagnostics.add(diagnostic)
            }
        }
        this.state.updateTextAndDiagnostics(newText, retainedDiagnostics)
        clearSuggestions()
        if (info.insert.contains('(')) {
            this.listener.onSelectionChanged(newCursor)
        } else {
            this.listener.refreshIfShowing(newCursor)
        }
    }
}
