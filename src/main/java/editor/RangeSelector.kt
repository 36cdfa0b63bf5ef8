/*
 * Draws an editor gutter with one run/stop button per line, an optional column of expand
 * indicators, and a shaded band from the result line down to the last command line. rangeSelector
 * builds the layout and takes its background band from rangeHighlight as a draw modifier. Both use
 * the same 12.dp vertical offset, so the band lines up with the button rows.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp

@Composable
fun rangeSelector(
    lineCount: Int,
    state: GutterRunState,
    resultLine: Int,
    onRun: (index: Int) -> Unit,
    onStop: (index: Int) -> Unit,
    iconRadius: Float,
    lineHeight: Float,
    implicitIndices: Set<Int> = emptySet(),
    previewIndices: Set<Int> = emptySet(),
    onTogglePreview: (index: Int) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The indicator column is added only when at least one index is implicit or previewed;
    // otherwise the gutter holds just the button column.
    val showIndicators = implicitIndices.isNotEmpty() || previewIndices.isNotEmpty()
    Box(
        modifier = modifier
            .background(EditorColors.gutterBg)
            .then(rangeHighlight(state, resultLine, lineHeight))
    ) {
        Row(
            modifier = Modifier.padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Run / stop buttons column
            Column(
                modifier = Modifier.padding(horizontal = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                for (i in 0 until lineCount) {
                    // resultLine is passed as counter, so every button is given the same current
                    // line to compare against its own boxIndex.
                    GutterRunButton(
                        boxIndex = i, state = state, size = iconRadius,
                        onStopClick = onStop, onRunClick = onRun, counter = resultLine,
                    )
                }
            }
            // Indicator column
            if (showIndicators) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    for (i in 0 until lineCount) {
                        // Keyed on the callback and the index, so each row keeps the same lambda
                        // across recompositions until onTogglePreview changes.
                        val callback = remember(onTogglePreview, i) {
                            { onTogglePreview(i) }
                        }
                        // Called for every line index; show comes from implicitIndices and folded
                        // from previewIndices.
                        ExpandIndicator(
                            show = implicitIndices.contains(i),
                            folded = previewIndices.contains(i),
                            size = iconRadius.dp,
                            onClick = callback,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun rangeHighlight(
    state: GutterRunState,
    resultLine: Int,
    lineHeight: Float,
): Modifier {
    // No band when play is off, resultLine is negative, or resultLine is not a command line; the
    // empty Modifier then adds nothing to the chain.
    if (!state.canPlay || resultLine < 0 || !state.commandLineIndices.contains(resultLine)) {
        return Modifier
    }
    val endLine = state.lastCommandLine
    val rangeColor = EditorColors.rangeColor
    val accentColor = EditorColors.playColor.copy(alpha = 0.6f)
    return Modifier.drawBehind {
        val top = resultLine * lineHeight + 12.dp.toPx()
        val bottom = (endLine + 1) * lineHeight + 12.dp.toPx()
        drawRect(rangeColor, topLeft = Offset(0f, top), size = Size(size.width, bottom - top))
        // A 3.dp accent strip on the left edge, spanning the same vertical range as the band.
        drawRect(accentColor, topLeft = Offset(0f, top), size = Size(3.dp.toPx(), bottom - top))
    }
}
