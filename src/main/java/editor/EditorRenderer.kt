/*
 * Builds the cached inputs for drawing the editor and paints the backdrop behind its text.
 * rememberEditorLayout wraps the colors, diagnostics, search matches and bracket ranges into an
 * EditorTextStore, and gives it a per-line highlighting function. rememberLineDrawParams works out
 * which line holds the caret, the width of one character and the list of lines to show, and packs
 * them into a TextStyleConfig. The drawLineLayout modifier hands that config to drawEditorLines,
 * which paints the active-line band and indent guides. Each value sits behind remember keys, so it
 * is rebuilt only when one of its inputs changes.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.ranges.IntRange

@Composable
fun rememberEditorLayout(
    value: TextFieldValue,
    highlighter: SignatureSource,
    diagnostics: List<Diagnostic>,
    matchRanges: List<IntRange>,
    currentMatchIndex: Int,
    lines: EditorHighlightState,
    highlightMatches: Boolean
): EditorTextStore {
    val text = value.text
    val cursorPos = value.selection.start
    val collapsed = value.selection.collapsed

    // Bracket ranges are found only for a caret with no selection; any selected range gives an
    // empty list. Moving the caret recomputes them even when the text is unchanged.
    val bracketRanges = remember(text, cursorPos, collapsed) {
        if (collapsed) findBracketRanges(text, cursorPos) else emptyList()
    }

    val secondaryItems = lines.secondaryItems
    val colors = ColorSchemes.colorScheme()
    return remember(
        colors, highlighter, diagnostics, matchRanges, currentMatchIndex,
        bracketRanges, secondaryItems, highlightMatches
    ) {
        // The lambda captures the colors, which are also a remember key. A change of color scheme
        // therefore builds a new store, so lines are never highlighted with stale colors.
        EditorTextStore(
            colors, { highlightLine(highlighter, colors, it) }, diagnostics, matchRanges,
            currentMatchIndex, bracketRanges, secondaryItems, highlightMatches
        )
    }
}

@Composable
fun rememberLineDrawParams(
    value: TextFieldValue,
    lines: EditorHighlightState,
    lineInfo: EditorLayoutSnapshot,
    lineHeight: Float
): TextStyleConfig {
    val text = value.text
    val cursorPos = value.selection.start
    val selectedIds = lines.selectedIds
    val secondaryItems = lines.secondaryItems
    val cursor = remember(text, cursorPos, selectedIds, secondaryItems) {
        val line = value.text.substring(0, value.selection.start.coerceIn(0, value.text.length))
            .count { it == '\n' }
        if (line in selectedIds) {
            secondaryItems.firstOrNull { line > it.startLine && line <= it.endLine }?.startLine ?: line
        } else {
            line
        }
    }
    val measurer = rememberTextMeasurer()
    val style = editorTextStyle()
    val charWidthPx = remember(measurer, style) {
        // The width of one "0" is used as the width of every character. The indent guides multiply
        // it by a column count.
        measurer.measure(AnnotatedString("0"), style).size.width.toFloat()
    }
    val displayedLines = remember(text, lineInfo.lineIndices, secondaryItems) {
        // With no secondary items the raw text lines are shown. Otherwise each entry of
        // lineIndices is looked up in labels, and a missing label becomes an empty string.
        if (secondaryItems.isEmpty()) value.text.lines()
        else lineInfo.lineIndices.map { lineInfo.labels.getOrNull(it) ?: "" }
    }
    // Cursor lines that have no entry in indexMap pass through unchanged.
    val sourceCursor = lineInfo.indexMap[cursor] ?: cursor
    val activeLine = EditorColors.activeLineBg
    val indentGuide = EditorColors.indentGuideColor
    return TextStyleConfig(
        sourceCursor, lineInfo.count, displayedLines,
        charWidthPx, lineHeight, activeLine, indentGuide
    )
}

fun Modifier.drawLineLayout(
    params: TextStyleConfig,
    showFolding: Boolean
): Modifier = drawBehind {
    drawEditorLines(params, showFolding, this)
}

private fun drawIndentMarkers(
    scope: DrawScope,
    line: String,
    x: Float,
    y: Float,
    params: TextStyleConfig
) {
    // Only leading spaces count toward the indent, so a tab ends the run.
    val indentLevel = line.takeWhile { it == ' ' }.length
    if (indentLevel < 4) return

    // Guides go at columns 4, 8 and so on, strictly below the indent. An indent of 10 draws at 4
    // and 8, and an indent of exactly 4 draws none.
    for (spaceIdx in 4 until indentLevel step 4) {
        val markerX = x + spaceIdx * params.charWidth
        scope.drawRect(
            color = params.indentGuideColor,
            topLeft = Offset(markerX, y),
            size = Size(1f, params.lineSpacing)
        )
    }
}

private fun highlightLine(
    highlighter: SignatureSource,
    colors: CodeSyntaxColors,
    line: String
): AnnotatedString {
    val cached = highlighter.entryFor(line)
    return highlight(
        line, cached.parsed, colors
    )
}

private fun drawEditorLines(
    params: TextStyleConfig,
    showFolding: Boolean,
    scope: DrawScope
) {
    // Row n is drawn at this top padding plus n times lineSpacing, for both the band and the
    // guides.
    val topPaddingPx = with(scope) { 12.dp.toPx() }
    val xOffset = with(scope) { editorHorizontalPadding().toPx() }
    val lineY = params.lineSpacing

    // The active-line band is drawn only when folding is off, and only for a cursor line in the
    // range [0, lineCount).
    if (!showFolding) {
        val row = params.lineCount
        val column = params.cursorLine
        if (column in 0..<row) {
            val y = topPaddingPx + column * lineY
            scope.drawRect(
                color = params.activeLineColor,
                topLeft = Offset(0f, y),
                size = Size(scope.size.width, lineY)
            )
        }
    }

    // A zero character width means measuring gave nothing usable, so the guides are skipped
    // instead of all piling up at the left edge.
    if (params.charWidth > 0f) {
        params.labels.forEachIndexed { idx, line ->
            val y = topPaddingPx + idx * lineY
            drawIndentMarkers(scope, line, xOffset, y, params)
        }
    }
}
