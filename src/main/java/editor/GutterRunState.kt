/*
 * An immutable snapshot of a command run that GutterRunButton reads to pick each line's gutter
 * content.
 */
package editor

/**
 * GutterRunButton treats completedSteps as the count of finished entries at the front of
 * executedCommandLines.
 */
data class GutterRunState(
    val commandLineIndices: Set<Int>,
    val executedCommandLines: List<Int>,
    val completedSteps: Int,
    val isRunning: Boolean,
    val runFailed: Boolean,
    val showProgress: Boolean,
    val canPlay: Boolean,
    val lastCommandLine: Int,
)
