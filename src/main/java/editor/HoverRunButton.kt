/*
 * Draws the editor's line-number gutter cells. hoverableItem tracks hover through its own
 * interaction source and shows a play icon while hovered, or the line number otherwise. Clicking
 * it runs that line, and hover changes are reported upward so the caller can keep one active
 * index. numberedBox draws a cell with the same size and no interaction. Both cells share
 * numberLabel.
 */
package editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon

/**
 * Hover-to-run button used as the line-number gutter cell of the editor: it shows the line
 * number, and a play icon while the pointer hovers over it.
 */

private val iconSize = 11.dp

@Composable
internal fun hoverableItem(
    lineIndex: Int,
    rowHeight: Dp,
    onRunLine: (Int) -> Unit,
    onHover: (Int) -> Unit,
    activeIndex: Int,
) {
    // remember keeps one interaction source across recompositions; a fresh source each time would
    // drop the hover state.
    val source = remember { MutableInteractionSource() }
    val isHovered by source.collectIsHoveredAsState()
    // Report the hovered line; when the pointer leaves the active line, clear it with -1.
    LaunchedEffect(isHovered) { onHover(if (isHovered) lineIndex else if (activeIndex == lineIndex) -1 else activeIndex) }
    // The 32dp minimum width matches numberedBox, so interactive and plain cells line up in one
    // gutter column.
    Box(
        modifier = Modifier.height(rowHeight).widthIn(min = 32.dp).hoverable(source).clickable { onRunLine(lineIndex) },
        contentAlignment = Alignment.Center,
    ) {
        if (isHovered) runIcon() else numberLabel(lineIndex)
    }
}

@Composable
internal fun numberedBox(lineIndex: Int, rowHeight: Dp) {
    Box(
        modifier = Modifier.height(rowHeight).widthIn(min = 32.dp),
        contentAlignment = Alignment.Center,
    ) { numberLabel(lineIndex) }
}

@Composable
internal fun runIcon() = Icon(
    symbol = ConductorIcons.play,
    size = iconSize,
    color = EditorColors.playColor,
    tooltip = "Run from here",
)

@Composable
internal fun numberLabel(lineIndex: Int) = Text(
    text = (lineIndex + 1).toString(),
    style = editorTextStyle().copy(color = EditorColors.gutterFg),
)
