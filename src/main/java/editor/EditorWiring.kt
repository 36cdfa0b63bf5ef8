/*
 * Connects the editor's Compose UI to its state and controllers. Composable helpers compute
 * find-match ranges and diagnostics off the main thread. Builder functions pass controller actions
 * as lambdas to the key handler, find bar, go-to-line prompt, suggestion menu and status bar.
 * Highlighting recomputes when the text, visibleText() or findOptions change, and the
 * current-match index is reset when it no longer fits. Diagnostics are debounced and applied only
 * if the text has not changed since they were computed.
 */
package editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import kotlin.math.max
import kotlin.ranges.IntRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Returns a remembered message that clears itself. Each non-null value restarts the effect keyed
 * on it, waits 4000 ms, then sets null. Setting a new message during the wait cancels the old
 * timer, so the newest message gets the full delay.
 */
@Composable
internal fun rememberAutoClearState(): MutableState<String?> {
    val escapeMessage = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(escapeMessage.value) {
        if (escapeMessage.value != null) {
            delay(4000)
            escapeMessage.value = null
        }
    }
    return escapeMessage
}

/**
 * Reads state.value in the caller's scope, so each call observes the latest produceState result.
 */
private fun highlightRanges(state: State<List<IntRange>>): List<IntRange> = state.value

@Composable
internal fun rememberHighlightRanges(
    controller: EditorState2,
): List<IntRange> {
    val text = controller.textFieldValue.value.text
    val language = controller.visibleText()
    val highlightColor = controller.findOptions.value

    // Restarts whenever text, visibleText() or findOptions change. An empty visibleText() yields
    // no ranges without launching work; otherwise findRanges runs on Dispatchers.Default. The list
    // is empty until the first result arrives.
    val state = produceState(initialValue = emptyList<IntRange>(), text, language, highlightColor) {
        value = if (language.isEmpty()) emptyList() else withContext(Dispatchers.Default) {
            findRanges(text, language, highlightColor)
        }
    }
    val matchRanges = highlightRanges(state)

    // Keeps currentMatch in bounds. With 5 matches and currentMatch 7, 7 >= 5 resets it to 0, and
    // an empty list also resets it to 0.
    LaunchedEffect(matchRanges) {
        if (highlightRanges(state).isEmpty()) {
            controller.currentMatch.value = 0
        } else if (controller.currentMatch.value >= highlightRanges(state).size) {
            controller.currentMatch.value = 0
        }
    }

    return highlightRanges(state)
}

@Composable
internal fun updateSuggestions(
    controller: EditorState2,
    source: SignatureSource,
) {
    val committedText = controller.textFieldValue.value.text

    // Debounce: each newly committed text cancels the running effect, so diagnostics are fetched
    // only after 250 ms without edits.
    LaunchedEffect(committedText, source) {
        delay(250)

        // Rereads the text after the delay instead of using committedText, so the lookup sees the
        // newest edit.
        val currentText = controller.textFieldValue.value.text
        val entry = source.entryFor(currentText)
        // Reading entry.diagnostics runs on Dispatchers.Default, off the main thread.
        val diagnostics = withContext(Dispatchers.Default) {
            entry.diagnostics
        }

        // 只在文本未被再次修改时应用结果
        if (currentText == controller.textFieldValue.value.text) {
            controller.updateTextAndDiagnostics(currentText, diagnostics)
        }
    }
}

/**
 * The handler gets lambdas, so editorState fields such as lineInfo, lineSpacing and scrollState
 * are read when a key fires, not when the handler is built. settings is captured once, here.
 */
internal fun createKeyHandler(
    editorState: EditorState,
    suggestions: SuggestionController,
    schemaDocs: SchemaDocsController,
): EditorKeyHandler {
    val settings = editorState.settings
    return EditorKeyHandler(
        editorState.controller,
        suggestions,
        schemaDocs,
        editorState.scrollController,
        { offset, fromFlow -> settings.applyEdit(offset, fromFlow) },
        { settings.formatDocument() },
        { settings.undo() },
        { settings.redo() },
        { settings.applyQuickFix(it) },
        { settings.showQuickFixes() },
        {
            settings.showDocsAtCursor(
                editorState.lineInfo.indexMap,
                editorState.lineSpacing,
                editorState.scrollState,
                editorState.density,
            )
        },
        { goToDeclaration(editorState) },
        { showUsages(editorState) },
        { startRename(editorState) },
    )
}

/**
 * Shared by the declaration, usages and rename callbacks, so all three measure the caret in the same
 * way.
 */
private fun cursorOffset(editorState: EditorState): IntOffset {
    val tfv = editorState.controller.textFieldValue.value
    // The caret is taken as selection.start and measured against the line index, spacing, scroll,
    // fieldOrigin and density.
    return computePopupOffset(
        tfv.text,
        tfv.selection.start,
        editorState.lineInfo.indexMap,
        editorState.lineSpacing,
        editorState.scrollState,
        editorState.controller.fieldOrigin.value,
        editorState.density,
    )
}

@Composable
internal fun SearchContent(
    editorState: EditorState,
    minimapVisible: Boolean,
) {
    val controller = editorState.controller
    val settings = editorState.settings

    // The find bar and the go-to-line prompt are both hidden while the minimap is visible. If both
    // flags are set, both can appear together.
    if (controller.findBarVisible.value && !minimapVisible) {
        FindBar(
            controller.findQuery.value,
            controller.replacement.value,
            editorState.matchRanges.size,
            controller.currentMatch.value,
            controller.findOptions.value,
            controller.showReplace.value,
            { controller.findQuery.value = it },
            { controller.replacement.value = it },
            { controller.findOptions.value = it },
            { selectNextMatch(settings, controller) },
            { selectPreviousMatch(settings, controller) },
            { settings.replaceCurrentMatch() },
            { settings.replaceAllMatches() },
            { settings.closeSearch() },
        )
    }

    // The prompt's number is treated as 1-based; goToLine converts it to the index passed to
    // moveCursorTo.
    if (controller.goToLineVisible.value && !minimapVisible) {
        SelectionStatus(
            { goToLine(settings, it) },
            { settings.closeSearch() },
        )
    }
}

@Composable
internal fun SuggestionMenu(
    editorState: EditorState,
    suggestions: SuggestionController,
    menuVisible: Boolean,
    workspacePath: String?,
    notice: String? = null,
) {
    SearchBar(
        editorState.controller,
        suggestions,
        editorState.highlighter,
        menuVisible,
        editorState.scrollController,
        { editorState.settings.applyQuickFix(it) },
        { editorState.settings.moveCursorTo(it) },
        { openUsage(editorState, it) },
        { submitRename(editorState, it) },
        { closeRename(editorState) },
    )

    val segments = editorState.controller.diagnostics.value
    if (segments.isNotEmpty()) {
        ProblemsSection(
            diagnostics = segments,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    val tfv = editorState.controller.textFieldValue.value
    // Clamps the selection start into the text, so substring never gets an index past the end.
    val selStart = tfv.selection.start.coerceIn(0, tfv.text.length)
    val textBeforeCursor = tfv.text.substring(0, selStart)
    val lineCount = textBeforeCursor.count { it == '\n' } + 1
    val lastNewline = textBeforeCursor.lastIndexOf('\n')
    val colIndex = selStart - (lastNewline + 1)
    val column = colIndex + 1

    val selectionLength = tfv.selection.length
    val documentLength = tfv.text.length

    SelectionStatusBar(
        lineCount,
        column,
        selectionLength,
        documentLength,
        false,
        {},
        diagLabel = notice,
        workspacePath = workspacePath,
    )
}

// ── 回调函数 ────────────────────────────────────────────

private fun selectNextMatch(settings: EditorSearchController, controller: EditorState2) { settings.selectMatch(controller.currentMatch.value + 1) }
/**
 * Passes currentMatch minus one with no bounds check, so at match 0 it passes -1 to selectMatch.
 */
private fun selectPreviousMatch(settings: EditorSearchController, controller: EditorState2) { settings.selectMatch(controller.currentMatch.value - 1) }
private fun goToLine(settings: EditorSearchController, index: Int) { settings.moveCursorTo(max(index - 1, 0)) }
private fun openUsage(editorState: EditorState, f: UsageItem) { editorState.shortcutHandler.openUsage(f) }
private fun submitRename(editorState: EditorState, s: String): String? = editorState.actionHandler.submitInput(s)
private fun closeRename(editorState: EditorState) { editorState.actionHandler.clear() }

private fun goToDeclaration(editorState: EditorState) {
    // Declaration, usages and rename all pass the same selection.start and cursorOffset result.
    editorState.shortcutHandler.goToDeclaration(editorState.controller.textFieldValue.value.selection.start, cursorOffset(editorState))
}

private fun showUsages(editorState: EditorState) {
    editorState.shortcutHandler.showUsages(editorState.controller.textFieldValue.value.selection.start, cursorOffset(editorState))
}

private fun startRename(editorState: EditorState) {
    editorState.actionHandler.startRename(editorState.controller.textFieldValue.value.selection.start, cursorOffset(editorState))
}
