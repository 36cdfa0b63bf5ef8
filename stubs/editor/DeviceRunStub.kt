package editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Stand-in for the device that runs a flow (not part of the editor): it walks the gutter's run
 * state over the top-level steps from the clicked line down, one step every [stepMillis]. A step
 * whose line has a parser error (with the project's user functions known) fails the run, as a
 * device would refuse it.
 */
class DeviceRunStub(private val scope: CoroutineScope, private val stepMillis: Long = 700) {
    var state by mutableStateOf(GutterRunState(emptySet(), emptyList(), 0, false, false, false, true, -1))
        private set
    private var job: Job? = null

    /** Runs the steps of [text] from the 0-based [fromLine]. */
    fun run(text: String, fromLine: Int, functions: EditorSettings) {
        job?.cancel()
        val parsed = SyntaxParser.parse(text, functions)
        val steps = BlockAnalyzer.topLevelStepIndices(parsed.tokens).filter { it >= fromLine }.sorted()
        val badLines = parsed.diagnostics.map { d -> text.take(d.start).count { it == '\n' } }.toSet()
        state = state.copy(executedCommandLines = steps, completedSteps = 0, isRunning = true, runFailed = false, showProgress = true)
        job = scope.launch {
            for ((index, line) in steps.withIndex()) {
                delay(stepMillis)
                if (line in badLines) {
                    state = state.copy(completedSteps = index, isRunning = false, runFailed = true)
                    return@launch
                }
                state = state.copy(completedSteps = index + 1)
            }
            state = state.copy(isRunning = false)
        }
    }

    /** Stops the run at the step it is on. */
    fun stop() {
        job?.cancel()
        state = state.copy(isRunning = false)
    }
}
