/*
 * Chooses what the gutter shows for one line from that line's position in the run state: a loading
 * indicator, a check or failure mark, a run control, or a plain numbered box.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun GutterRunButton(
    boxIndex: Int,
    state: GutterRunState,
    size: Float,
    onRunClick: (Int) -> Unit,
    onStopClick: (Int) -> Unit,
    counter: Int,
) {
    val hasCommand = boxIndex in state.commandLineIndices
    val executedIndex = if (state.showProgress)
        state.executedCommandLines.indexOf(boxIndex) else -1
    val isCompleted = executedIndex >= 0 && executedIndex < state.completedSteps
    val isRunning = executedIndex == state.completedSteps && state.isRunning
    val isFailed = executedIndex == state.completedSteps && state.runFailed

    // Branch order sets priority: a running step wins over the failure flag, and finished steps
    // are clickable only when canPlay is true.
    when {
        isRunning -> LoadingIndicator(size)
        (isCompleted || isFailed) && state.canPlay -> SelectableCheckItem(
            index = boxIndex, checked = isFailed, height = size,
            onClick = onRunClick, onHover = onStopClick, activeIndex = counter,
        )
        isCompleted || isFailed -> CheckMark(checked = isFailed, height = size)
        state.canPlay && hasCommand -> hoverableItem(
            lineIndex = boxIndex, rowHeight = size.dp,
            onRunLine = onRunClick, onHover = onStopClick, activeIndex = counter,
        )
        else -> numberedBox(lineIndex = boxIndex, rowHeight = size.dp)
    }
}
