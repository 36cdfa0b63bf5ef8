/*
 * Lays out an editor pane as a vertically scrolling row, with a line gutter beside the selectable
 * text field, a horizontal scrollbar at the bottom, and a severity chart at the top right that
 * appears only when diagnostics exist. SuggestionColumn takes the column's remaining height and
 * hands its BoxWithConstraints scope down, so the children can read maxHeight and use align. The
 * gutter's measured width becomes the scrollbar's start offset. Gutter callbacks turn view indices
 * back into line indices through state.lineInfo.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Renders the suggestions gutter and the selectable text content.
@Composable
fun ColumnScope.SuggestionColumn(
    state: EditorState,
    gutter: GutterRunState,
    onItemClick: ((Int) -> Unit)?,
    overlay: EditorOverlayState,
) = BoxWithConstraints(
    modifier = Modifier
        .weight(1f)
        .fillMaxWidth()
        .background(EditorColors.editorBg)
        .clipToBounds(),
) {
    // Passing the receiver as scope lets the helper read maxHeight and call the box-scoped align
    // from outside this lambda.
    buildConstrainedContent(
        state = state,
        overlay = overlay,
        gutter = gutter,
        onItemClick = onItemClick,
        scope = this,
    )
}

/**
 * Turns the start lines of the primary and secondary items into view indices through indexMap,
 * dropping lines that have no entry; each set is remembered until its item list or the map
 * changes.
 */
@Composable
private fun SuggestionPopup(
    state: EditorState,
    gutter: GutterRunState,
    onItemClick: ((Int) -> Unit)?,
    maxHeight: Dp,
) {
    val snapshot = state.lineInfo
    val items = state.lines.primaryItems
    val indexMap = snapshot.indexMap
    val visibleViewIndices = remember(items, indexMap) {
        items.mapNotNull { snapshot.indexMap[it.startLine] }.toSet()
    }
    val selectedItems = state.lines.secondaryItems
    val selectedViewIndices = remember(selectedItems, indexMap) {
        state.lines.secondaryItems.mapNotNull { snapshot.indexMap[it.startLine] }.toSet()
    }
    // Each callback maps a view index to a line index with getOrNull, so an out-of-range index
    // does nothing. Run also does nothing when onItemClick is null, and a fold toggle is skipped
    // when no primary item starts on that line.
    rangeSelector(
        lineCount = snapshot.count,
        state = gutter,
        resultLine = state.controller.hoveredRunLine.value,
        iconRadius = state.lineHeightDp.value,
        lineHeight = state.lineSpacing,
        implicitIndices = visibleViewIndices,
        previewIndices = selectedViewIndices,
        onStop = { state.controller.hoveredRunLine.value = it },
        onRun = { index ->
            snapshot.lineIndices.getOrNull(index)?.let { onItemClick?.invoke(it) }
        },
        onTogglePreview = { viewIndex ->
            val lineIndex = snapshot.lineIndices.getOrNull(viewIndex) ?: return@rangeSelector
            val span = items.firstOrNull { it.startLine == lineIndex } ?: return@rangeSelector
            state.settings.toggleFold(span)
        },
        modifier = Modifier.defaultMinSize(minHeight = maxHeight),
    )
}

@Composable
private fun buildConstrainedContent(
    state: EditorState,
    overlay: EditorOverlayState,
    gutter: GutterRunState,
    onItemClick: ((Int) -> Unit)?,
    scope: BoxWithConstraintsScope,
) {
    val maxHeight = scope.maxHeight
    // Starts at 0, so until the gutter row is first measured the scrollbar begins at the left
    // edge.
    var suggestionWidthPx by remember { mutableStateOf(0) }

    // A single verticalScroll wraps both the gutter and the text, so they scroll together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(state.scrollState),
    ) {
        Row(
            modifier = Modifier.onSizeChanged { suggestionWidthPx = it.width },
        ) {
            SuggestionPopup(
                state = state,
                gutter = gutter,
                onItemClick = onItemClick,
                maxHeight = maxHeight,
            )
            // A 1dp divider whose minimum height is the viewport height, so it spans the pane even
            // when there are only a few lines.
            Box(
                Modifier
                    .width(1.dp)
                    .defaultMinSize(minHeight = maxHeight)
                    .background(EditorColors.gutterLine),
            )
        }
        SelectableTextField(
            editorState = state.controller,
            searchController = state.settings,
            overlayState = overlay,
            minHeight = maxHeight,
            requester = state.focusRequester,
            density = state.density,
            scrollState = state.scrollState,
        )
    }

    // The start offset keeps the scrollbar from lying under the gutter.
    horizontalScrollbar(
        scrollState = state.controller.scrollState,
        startOffset = suggestionWidthPx,
        modifier = with(scope) { Modifier.align(Alignment.BottomStart) },
    )

    val severities = state.controller.diagnostics.value
    if (severities.isNotEmpty()) {
        val totalLines = state.lineInfo.labels.size.coerceAtLeast(1)
        SeverityChart(
            diagnostics = severities,
            maxCount = totalLines,
            bucketOf = { index ->
                val text = state.controller.textFieldValue.value.text
                text.substring(0, index.coerceIn(0, text.length)).count { it == '\n' }
            },
            onBarTap = { line ->
                val max = state.lineInfo.labels.size.coerceAtLeast(1)
                state.settings.moveCursorTo(line.coerceIn(0, max - 1))
            },
            modifier = with(scope) { Modifier.align(Alignment.TopEnd) },
        )
    }
}
