package editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/**
 * The DS flow editor control. The host owns the text ([text], [onTextChange]) of the unit named by
 * [documentKey] (its [EditorUnit.id]), the project data, and the device run: [runState] gives the
 * host's part of the gutter's run state, whose [GutterRunState.executedCommandLines] are the 0-based
 * source lines of the steps in run order; a gutter click reports its 0-based line to [onRunFromLine],
 * or to [onStop] while a run is going. [fileState] lists the units for rename and usages;
 * [onNavigate] opens another unit at a 1-based line, and [reveal] moves the caret to a 1-based line
 * of this unit. The theme is the [ge.devtool.app.ui.chrome.LocalChromePalette] the host provides.
 */
@Composable
fun CodeEditor(
    text: String,
    onTextChange: (String) -> Unit,
    documentKey: Any,
    project: DsProjectData,
    runState: GutterRunState,
    onRunFromLine: (Int) -> Unit,
    onStop: (Int) -> Unit,
    fileState: () -> EditorFileState?,
    onNavigate: (unitId: String, line: Int) -> Unit,
    actionDelegate: ActionDelegate? = null,
    reveal: EditorReveal? = null,
    workspacePath: String? = null,
    readOnly: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The zoom is read here and passed down through LocalEditorZoom, so every child sees the same
    // zoom without collecting it itself.
    val zoom by EditorZoom.zoom.collectAsState()
    MaterialTheme(colorScheme = if (ConductorChromeTokens.isLight) lightColorScheme() else darkColorScheme()) {
        CompositionLocalProvider(
            LocalEditorZoom provides zoom,
            LocalTextSelectionColors provides TextSelectionColors(EditorColors.selHandle, EditorColors.selBg),
        ) {
            // These hold the host's latest callbacks and key. The controllers below are
            // remembered, and through these they still call the current ones.
            val textChange by rememberUpdatedState(onTextChange)
            val navigate by rememberUpdatedState(onNavigate)
            val files by rememberUpdatedState(fileState)
            val key by rememberUpdatedState(documentKey)

            val controller = rememberEditorState(text, documentKey)
            // Pushes host-side text, or a switch of unit, into the controller. Edits made in the
            // editor reach the host through textChange.
            LaunchedEffect(text, documentKey) { controller.setText(text, documentKey) }
            // Rebuilt only when the project changes, and a new one starts the rebuild chain below.
            val source = remember(project) { SignatureSource(project) }
            val vScroll = rememberScrollState()
            val focus = remember { FocusRequester() }
            val density = LocalDensity.current
            // One text row in pixels, taken from the editor style's line height.
            val lineSpacing = with(density) { editorTextStyle().lineHeight.toPx() }

            val tfv = controller.textFieldValue.value
            val tokens = source.entryFor(tfv.text).parsed.tokens
            val lines = rememberSelectionSnapshot(tokens, controller)
            val lineInfo = rememberLineLayout(tfv.text, tokens, lines, 0, false)
            val matchRanges = rememberHighlightRanges(controller)
            val notice = rememberAutoClearState()

            // Each controller is keyed on the one before it. A new line layout or spacing rebuilds
            // the schema docs, and in turn every controller after them.
            val schemaDocs = remember(source, lineInfo.indexMap, lineSpacing, density) {
                SchemaDocsController(controller, source, lineInfo.indexMap, lineSpacing, vScroll, density)
            }
            val suggestions = remember(schemaDocs) {
                SuggestionController(
                    controller, { textChange(it) }, source, schemaDocs, lineInfo.indexMap, lineSpacing, vScroll, density,
                    { _, _ -> }, { schemaDocs.dismiss() },
                )
            }
            val search = remember(suggestions) {
                EditorSearchController(controller, suggestions, schemaDocs, source, { textChange(it) }, focus, notice)
            }
            val placeholders = remember(search) {
                PlaceholderController(controller, source, { files() }, { key }, { t, c -> search.setTextAndCursor(t, c) })
            }
            val inputFlags = remember(placeholders) {
                EditorInputFlags(controller, source, search, placeholders, { files() }, { key }, { unit, line -> navigate(unit, line) })
            }
            val editorState = EditorState(
                controller, search, lines, lineInfo, matchRanges, vScroll, density, lineSpacing, focus, source,
                EditorDisplayOptions(inputFlags, placeholders),
            )
            val keys = createKeyHandler(editorState, suggestions, schemaDocs)

            val store = rememberEditorLayout(
                tfv, source, controller.diagnostics.value, matchRanges, controller.currentMatch.value, lines, controller.findBarVisible.value,
            )
            val params = rememberLineDrawParams(tfv, lines, lineInfo, lineSpacing)
            val fileActions = fileActionsLocal.current(documentKey)
            val overlay = EditorOverlayState(
                readOnly, store, params, keys,
                EditorTabState(project.paramProfiles, project.activeParamProfile, project.translations),
                { offset, anchor -> inputFlags.goToDeclaration(offset, anchor) },
                { fileActions },
            )

            // Called on every composition, not only when something changes.
            updateSuggestions(controller, source)
            bindListener(actionDelegate, controller.findBarVisible.value, tfv.text, search)
            // After the first frame, when the field holding the requester is laid out.
            LaunchedEffect(Unit) { withFrameNanos { }; focus.requestFocus() }
            LaunchedEffect(reveal) {
                if (reveal != null && reveal.documentKey == documentKey) search.moveCursorTo(reveal.line - 1)
            }

            // The host's run covers source lines; the gutter counts visible rows.
            val gutter = runState.copy(
                commandLineIndices = lineInfo.visibleSet,
                executedCommandLines = runState.executedCommandLines.mapNotNull { lineInfo.indexMap[it] },
                lastCommandLine = lineInfo.version,
            )
            // zoomGesture sits on the whole column, so it covers the search bar and menu as well
            // as the text.
            Column(modifier.zoomGesture()) {
                SearchContent(editorState, false)
                // While a run is going, a gutter click stops it instead of starting another run
                // from that line.
                SuggestionColumn(editorState, gutter, { line -> if (runState.isRunning) onStop(line) else onRunFromLine(line) }, overlay)
                SuggestionMenu(editorState, suggestions, false, workspacePath, notice.value)
            }
        }
    }
}
