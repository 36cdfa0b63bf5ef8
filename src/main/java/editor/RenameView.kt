package editor

import androidx.compose.ui.unit.IntOffset

/**
 * Data for the rename bubble: the function being renamed, where the bubble is
 * anchored, and how many call sites and units are affected.
 */
data class RenameView(
    /** The function being renamed. */
    val function: FunctionDoc,
    /** Position the bubble is anchored at. */
    val anchor: IntOffset,
    /** Number of call sites found. */
    val calls: Int,
    /** Number of units containing those call sites. */
    val units: Int,
)
