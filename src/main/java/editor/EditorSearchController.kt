/*
 * Routes editor actions into the single TextFieldValue held in editorState.textFieldValue, through
 * two writers: updateValue, which only flips the isSuppressed and pendingEdit flags and stores the
 * value, and commitValue, which also clears the value tooltip, pushes an undo snapshot and reports
 * the text through onTextChange. Typing, formatting, quick fixes, undo/redo and find/replace read
 * currentValue(), compute a new value and pass it to one of these writers, then clear or refresh
 * the suggestion and docs controllers. Alt+Up saves the old selection in selectionHistory, and
 * Alt+Down pops it only while pendingValue still equals the current value. Parsed tokens,
 * diagnostics and settings come from searchEngine.entryFor on the current text.
 */
package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/**
 * Coordinates editing, selection, quick-fix and find/replace operations for the editor,
 * backed by a [SignatureSource].
 */
class EditorSearchController(
    private val editorState: EditorState2,
    private val layoutController: SuggestionController,
    private val editListener: SchemaDocsController,
    private val searchEngine: SignatureSource,
    private val onTextChange: (String) -> Unit,
    private val focusRequester: FocusRequester,
    private val replacementState: MutableState<String?>
) {

    /**
     * Used after formatting and quick fixes to recompute the diagnostics stored in editorState for
     * the new text.
     */
    private fun findMatches(text: String): List<Diagnostic> =
        searchEngine.entryFor(text).diagnostics

    private fun currentValue(): TextFieldValue = editorState.textFieldValue.value

    private fun updateValue(value: TextFieldValue) {
        // Both checks compare against the value still stored, so they must run before the
        // assignment below; isSuppressed is reset only on a text change, while pendingEdit is also
        // set by a selection-only change.
        if (value.text != editorState.textFieldValue.value.text) {
            editorState.isSuppressed = false
        }
        if (value.text != editorState.textFieldValue.value.text ||
            value.selection != editorState.textFieldValue.value.selection
        ) {
            editorState.pendingEdit = true
        }
        editorState.textFieldValue.value = value
    }

    /**
     * Pushes the snapshot with false, whereas onValueChanged pushes field-driven changes with
     * true.
     */
    private fun commitValue(value: TextFieldValue) {
        updateValue(value)
        editorState.valueTooltip.value = null
        editorState.snapshot.push(value, false)
        onTextChange(value.text)
    }

    /**
     * Handles Alt+Up / Alt+Down keys to expand or restore selection.
     * Returns true if the event was consumed.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Any extra modifier, a key-up event or a visible quick-fix popup leaves the event
        // unconsumed, so those keys reach other handlers.
        if (!event.isAltPressed || event.isShiftPressed || event.isMetaPressed || event.isCtrlPressed ||
            event.type != KeyEventType.KeyDown || editorState.quickFixesVisible.value
        ) {
            return false
        }

        return when (event.key) {
            Key.DirectionUp -> {
                selectEnclosing()
                true
            }

            Key.DirectionDown -> {
                restoreSelection()
                true
            }

            else -> false
        }
    }

    /** Alt+Up — expand selection to the enclosing range */
    fun selectEnclosing() {
        val value = currentValue()
        // pendingValue is written by setSelection, so a mismatch means text or selection changed
        // since the last Alt+Up/Down and the saved ranges no longer apply.
        if (editorState.pendingValue != value) {
            editorState.selectionHistory.clear()
        }
        val cursor = value.selection
        val parsed = searchEngine.entryFor(value.text).parsed
        // Only block ranges whose (startLine, endLine) pair was added through toggleFold are
        // offered as enclosing candidates.
        val allowed = BlockAnalyzer.matchedRanges(parsed.tokens).filter {
            it.startLine to it.endLine in editorState.foldedPairs.value
        }
        val target = ActiveRangeFinder(value.text, parsed.tokens, parsed.comments, allowed)
            .findSmallest(cursor.min, cursor.max) ?: return

        // The cursor is saved before moving, so restoreSelection returns exactly to it; when no
        // target is found the history stays untouched.
        editorState.selectionHistory.addLast(cursor)
        setSelection(TextRange(target.start, target.end))
    }

    /** Alt+Down — pop a saved selection from the selection history */
    fun restoreSelection() {
        // Restores only while nothing changed since the last selection jump; otherwise the call
        // does nothing.
        if (editorState.pendingValue != currentValue()) return
        val previous = editorState.selectionHistory.removeLastOrNull() ?: return
        setSelection(previous)
    }

    private fun setSelection(range: TextRange) {
        layoutController.clearSuggestions()
        editListener.dismiss()
        // updateValue would set pendingEdit because the selection changes, so the old flag is put
        // back and a selection jump never counts as a pending edit.
        val pending = editorState.pendingEdit
        updateValue(currentValue().copy(selection = range))
        editorState.pendingEdit = pending
        // Recorded after the update so the next selectEnclosing or restoreSelection can detect
        // outside changes.
        editorState.pendingValue = currentValue()
    }

    // ── Text editing ─────────────────────────────────────────────────

    /** Returns true if the given string matches the current text content */
    fun matchesText(target: String): Boolean = currentValue().text == target

    /** Inserts text into the editor, falling back to [replaceText] */
    fun typeText(content: String) {
        // Indent-aware insertion is tried only while pendingEdit is set; a null result from
        // applyLineIndent falls back to appending through replaceText.
        val inserted = if (editorState.pendingEdit) {
            applyLineIndent(
                value = currentValue(),
                indent = content,
                tokens = searchEngine.entryFor(currentValue().text).parsed.tokens
            )
        } else {
            null
        }
        if (inserted == null) {
            replaceText(content)
            return
        }
        commitValue(inserted)

        // Any exception from requestFocus is swallowed, so the committed text stands even if focus
        // cannot be taken.
        runCatching { focusRequester.requestFocus() }
    }

    /** Append text to the end of the document */
    fun replaceText(content: String) {
        // commitValue would set pendingEdit because the text changes, so the earlier flag is
        // restored after appending.
        val pending = editorState.pendingEdit
        commitValue(
            TextFieldValue(
                text = appendLine(currentValue().text, content),
                selection = currentValue().selection
            )
        )
        editorState.pendingEdit = pending
    }

    /** Handles a change coming from the text field */
    fun onValueChanged(value: TextFieldValue) {
        // Captured before updateValue overwrites the stored value.
        val previousText = currentValue().text
        val previousLength = currentValue().selection.length

        if (value.text != previousText) {
            editorState.valueTooltip.value = null
            editorState.docsHover.value = null
        }

        // applyTextChange receives both the stored and the incoming value, so the stored result
        // can differ from what the field sent.
        val newValue = applyTextChange(currentValue(), value)
        updateValue(newValue)
        editorState.snapshot.push(newValue, true)
        onTextChange(newValue.text)

        // True when the text changed and the new length exceeds the old length minus the selected
        // span; e.g. "abcd" with two characters selected gives a threshold of 2, so typing "x"
        // over them (length 3) is an extension while deleting them (length 2) is not.
        val isExtension = value.text != previousText &&
            newValue.text.length > previousText.length - previousLength
        layoutController.updateSuggestions(newValue, false, isExtension)

        // Opening parenthesis just typed: the docs controller reacts to the new caret; any other
        // change only refreshes a popup already shown.
        val bracketInserted = isAutoPairInsert(previousText, newValue)
        if (bracketInserted) {
            editListener.onSelectionChanged(newValue)
        } else {
            editListener.refreshIfShowing(newValue)
        }
    }

    /** Applies an edit, optionally clearing suggestions */
    fun applyEdit(newValue: TextFieldValue, clearSuggestions: Boolean) {
        val previousText = currentValue().text
        // Unlike onValueChanged, this counts any growth in length as an insertion without regard
        // to the replaced selection.
        val isInsertion = newValue.text.length > previousText.length
        commitValue(newValue)

        if (clearSuggestions) {
            layoutController.clearSuggestions()
        } else {
            layoutController.updateSuggestions(newValue, false, isInsertion)
        }

        val bracketInserted = isAutoPairInsert(previousText, newValue)
        if (bracketInserted) {
            editListener.onSelectionChanged(newValue)
        } else {
            editListener.refreshIfShowing(newValue)
        }
    }

    // ── Undo / Redo ─────────────────────────────────────────────────

    fun undo() {
        // Undo receives the current value, redo takes no argument; an empty history returns null
        // and nothing changes.
        val entry = editorState.snapshot.undo(currentValue()) ?: return
        applyAndNotify(entry)
    }

    fun redo() {
        val entry = editorState.snapshot.redo() ?: return
        applyAndNotify(entry)
    }

    private fun applyAndNotify(v: TextFieldValue) {
        updateValue(v)
        // Restored entries are not pushed again and never leave an edit pending.
        editorState.pendingEdit = false
        onTextChange(v.text)
        notifyChanged(v)
    }

    private fun notifyChanged(v: TextFieldValue) {
        layoutController.clearSuggestions()
        editListener.refreshIfShowing(v)
    }

    // ── Document-wide operations ────────────────────────────────────

    /** Apply auto-indent to the entire document */
    fun formatDocument() {
        // The callback commits the indented value, keeps pendingEdit as it was, recomputes
        // diagnostics and clears suggestions; replacementState takes whatever applyAutoIndent
        // returns.
        replacementState.value = applyAutoIndent(
            value = currentValue(),
            settings = searchEngine.settings.functions
        ) { updated ->
            val pending = editorState.pendingEdit
            commitValue(updated)
            editorState.pendingEdit = pending
            editorState.updateTextAndDiagnostics(updated.text, findMatches(updated.text))
            layoutController.clearSuggestions()
            editListener.refreshIfShowing(updated)
        }
    }

    /** Replace text in the given range with the fix's replacement */
    fun applyQuickFix(fix: QuickFix) {
        val prevText = currentValue().text
        // A text mismatch means the fix offsets were computed for older text, so the popup closes
        // without editing.
        if (editorState.lastText != prevText) {
            closeQuickFixes()
            return
        }

        // replaceRange is inclusive, so end is last + 1; both ends are clamped so start <= end <=
        // length, e.g. 3..5 replaces substring(3, 6), and 8..20 on a 10-character text replaces 8
        // until 10.
        val start = fix.replaceRange.first.coerceIn(0, prevText.length)
        val end = (fix.replaceRange.last + 1).coerceIn(start, prevText.length)

        val newText = prevText.substring(0, start) +
            fix.replacement +
            prevText.substring(end)
        // The caret lands right after the inserted replacement.
        val cursor = (start + fix.replacement.length).coerceAtMost(newText.length)

        commitValue(TextFieldValue(newText, TextRange(cursor)))
        editorState.updateTextAndDiagnostics(newText, findMatches(newText))
        closeQuickFixes()
    }

    private fun closeQuickFixes() {
        editorState.quickFixesVisible.value = false
        editorState.quickFixDiagnostic.value = null
        editorState.quickFixIndex.value = 0
    }

    // ── Quick fixes and docs ────────────────────────────────────────

    /** Find diagnostic at cursor and open quick-fix popup */
    fun showQuickFixes() {
        val cursor = currentValue().selection.start
        val diags = editorState.diagnostics.value

        // Prefers a diagnostic with fixes that covers the caret, counting the position just after
        // its last character; otherwise takes the first diagnostic with fixes anywhere.
        val found = diags.firstOrNull { diagnostic ->
            diagnostic.range.first <= cursor &&
                cursor <= diagnostic.range.last + 1 &&
                diagnostic.fixes.isNotEmpty()
        } ?: diags.firstOrNull { diagnostic -> diagnostic.fixes.isNotEmpty() }

        // With no fixable diagnostic the popup state is left untouched.
        if (found != null && found.fixes.isNotEmpty()) {
            editorState.quickFixDiagnostic.value = found
            editorState.quickFixIndex.value = 0
            editorState.quickFixesVisible.value = true
        }
    }

    /** Show DSL docs popup near the cursor */
    fun showDocsAtCursor(
        map: Map<Int, Int>,
        lineHeight: Float,
        state: ScrollState,
        density: Density
    ) {
        val cursor = currentValue().selection.start
        val activeDocs = searchEngine.entryFor(currentValue().text)
        // Falls back to the docs just before the cursor, then to the enclosing signature, so a
        // cursor at the end of a word still finds docs.
        val hover = activeDocs.hoverAt(cursor)
            ?: activeDocs.hoverAt(cursor - 1)
            ?: activeDocs.signatureHelpAt(cursor)?.let { ctx ->
                DsHover(
                    range = cursor..cursor,
                    title = ctx.label,
                    body = ctx.documentation
                )
            } ?: return

        // The popup position is derived from the caret, the line map, line height, scroll state
        // and the field origin.
        showDocs(
            hover = hover,
            offset = computePopupOffset(
                text = currentValue().text,
                caret = cursor,
                lineMap = map,
                lineHeight = lineHeight,
                scrollState = state,
                tapOffset = editorState.fieldOrigin.value,
                density = density
            )
        )
    }

    /**
     * docsHover is cleared again by onValueChanged whenever the text changes.
     */
    fun showDocs(hover: DsHover, offset: IntOffset) {
        editorState.docsHover.value = hover
        editorState.docsAnchor.value = offset
    }

    // ── Search match navigation ─────────────────────────────────────

    private fun computeMatchRanges(): List<IntRange> {
        val searchTerm = editorState.findQuery.value
        // An empty query yields no matches, so the navigation and replace calls below return
        // without effect.
        return if (searchTerm.isEmpty()) {
            emptyList()
        } else {
            findRanges(currentValue().text, searchTerm, editorState.findOptions.value)
        }
    }

    /** Select the match at the given index, wrapping around the match count */
    fun selectMatch(requestedIndex: Int) {
        val ranges = computeMatchRanges()
        if (ranges.isEmpty()) return
        // Wraps in both directions: with 3 matches, -1 gives ((-1 % 3) + 3) % 3 = 2 and 4 gives 1.
        val clamped = ((requestedIndex % ranges.size) + ranges.size) % ranges.size
        editorState.currentMatch.value = clamped
        val target = ranges[clamped]
        // Selection end is exclusive, hence last + 1; updateValue adds no undo snapshot.
        updateValue(
            currentValue().copy(selection = TextRange(target.first, target.last + 1))
        )
    }

    /** Replace currently selected match, move cursor after replacement */
    fun replaceCurrentMatch() {
        // Matches are recomputed from the current text, and an index beyond them makes the call do
        // nothing.
        val matchRange = computeMatchRanges().getOrNull(editorState.currentMatch.value) ?: return
        // The query and options are passed along so the replacement can be derived from the
        // matched text.
        val replaced = replaceRange(
            currentValue().text,
            matchRange,
            editorState.replacement.value,
            editorState.findQuery.value,
            editorState.findOptions.value
        )
        val prefix = currentValue().text.substring(0, matchRange.first)
        val suffix = currentValue().text.substring(matchRange.last + 1)
        val merged = prefix + replaced + suffix
        commitValue(TextFieldValue(merged, TextRange(matchRange.first + replaced.length)))
    }

    /** Replace all matches in the text */
    fun replaceAllMatches() {
        val ranges = computeMatchRanges()
        if (ranges.isEmpty()) return
        val result = replaceRanges(
            currentValue().text,
            ranges,
            editorState.replacement.value,
            editorState.findQuery.value,
            editorState.findOptions.value
        )
        // The new value's argument is built before commitValue runs, so the old caret start is
        // used, clamped to the new length; e.g. caret 50 with a 40-character result gives 40.
        commitValue(TextFieldValue(result, TextRange(result.length.coerceAtMost(currentValue().selection.start))))
    }

    /** Close search overlay and return focus to editor */
    fun closeSearch() {
        // Hides the find bar, the replace row and the go-to-line panel together.
        editorState.findBarVisible.value = false
        editorState.showReplace.value = false
        editorState.goToLineVisible.value = false
        focusRequester.requestFocus()
    }

    /** Replace the whole text and place the cursor at the given index */
    fun setTextAndCursor(text: String, cursorIndex: Int) {
        // The cursor is clamped into the text: -3 becomes 0, and 100 on a 20-character text
        // becomes 20.
        layoutController.clearSuggestions()
        commitValue(
            TextFieldValue(
                text = text,
                selection = TextRange(cursorIndex.coerceIn(0, text.length))
            )
        )
        focusRequester.requestFocus()
    }

    /** Move cursor to the start of the line at cursorIndex */
    fun moveCursorTo(cursorIndex: Int) {
        // updateValue records no undo snapshot, and because the selection changes pendingEdit may
        // become true.
        updateValue(
            currentValue().copy(
                selection = TextRange(findLineStart(currentValue().text, cursorIndex))
            )
        )
        focusRequester.requestFocus()
    }

    /** Toggle a bracket pair; when it is added, a cursor inside it moves past its end */
    fun toggleFold(span: LineSpan) {
        val pair = span.startLine to span.endLine
        // The pair is removed if present, else added; selectEnclosing only considers pairs in this
        // set.
        val active = pair in editorState.foldedPairs.value
        editorState.foldedPairs.value = if (active) {
            editorState.foldedPairs.value - pair
        } else {
            editorState.foldedPairs.value + pair
        }

        // Removing a pair never moves the caret.
        if (active) return
        val start = currentValue().selection.start
        // Moves only a caret in span.start + 1 through span.end; with span 10..20, caret 10 stays
        // and caret 15 moves to 21, capped at the text length.
        if (start > span.end || span.start + 1 > start) return
        val newOffset = (span.end + 1).coerceAtMost(currentValue().text.length)
        // pendingEdit is restored so moving the caret out of the span is not counted as an edit.
        val pending = editorState.pendingEdit
        updateValue(currentValue().copy(selection = TextRange(newOffset)))
        editorState.pendingEdit = pending
    }

    // ── Private helpers ─────────────────────────────────────────────

    private fun isAutoPairInsert(previousText: String, newValue: TextFieldValue): Boolean {
        // True for a collapsed caret after growing text with '(' just before it, e.g. caret 4 in
        // "foo(".
        val cursor = newValue.selection.start
        return newValue.text.length > previousText.length &&
            newValue.selection.collapsed &&
            newValue.text.getOrNull(cursor - 1) == '('
    }
}
