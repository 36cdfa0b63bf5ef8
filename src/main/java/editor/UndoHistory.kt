/*
 * Records snapshots of a text field value for undo and redo. The last entry of undoStack is the
 * current state, and undo never removes the bottom entry. push adds a state, clears redo and drops
 * the oldest entry beyond maxSize; undo and redo move the top entry between the two stacks.
 */
package editor

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.collections.ArrayDeque
import kotlin.math.abs

class UndoHistory(
    private val mergeWindowMs: Long = 600L,
    private val maxSize: Int = 200
) {
    private val undoStack = ArrayDeque<TextFieldValue>()
    private val redoStack = ArrayDeque<TextFieldValue>()
    /**
     * A value of 0 blocks merging on the next push, because the current time minus 0 far exceeds
     * the merge window.
     */
    private var lastPushAt: Long = 0L
    private var lastLen: Int = 0

    fun reset(value: TextFieldValue) {
        undoStack.clear()
        redoStack.clear()
        undoStack.addLast(value)
        lastPushAt = 0L
        lastLen = value.text.length
    }

    fun currentText(): String? = undoStack.lastOrNull()?.text

    fun totalLength(): Long {
        var total = 0L
        undoStack.forEach { total += it.text.length }
        redoStack.forEach { total += it.text.length }
        return total
    }

    fun push(value: TextFieldValue, coalesceWindow: Boolean) {
        if (undoStack.isEmpty()) {
            reset(value)
            return
        }
        val last = undoStack.last()
        // Text equal to the top entry is ignored, so selection-only changes add nothing and keep
        // redo intact.
        if (last.text == value.text) return
        val now = System.currentTimeMillis()
        // Small edits made in quick succession replace the latest entry instead of adding a new one.
        val canMerge = coalesceWindow &&
            now - lastPushAt < mergeWindowMs &&
            abs(value.text.length - lastLen) <= 2
        // Example: going from 10 to 11 chars 300 ms after a coalesced push replaces the top entry;
        // going from 10 to 14 chars adds a new one.
        if (canMerge) {
            undoStack.removeLast()
        }
        undoStack.addLast(value)
        if (undoStack.size > maxSize) undoStack.removeFirst()
        redoStack.clear()
        lastPushAt = if (coalesceWindow) now else 0L
        lastLen = value.text.length
    }

    fun undo(current: TextFieldValue): TextFieldValue? {
        // Returns null when only the baseline entry remains; the current argument is not read.
        if (undoStack.size <= 1) return null
        val previous = undoStack.removeLast()
        redoStack.addLast(previous)
        lastPushAt = 0L
        lastLen = undoStack.last().text.length
        return undoStack.last()
    }

    /**
     * Redo restores the entry most recently undone; any push clears this stack, so redo after a
     * new edit returns null.
     */
    fun redo(): TextFieldValue? {
        if (redoStack.isEmpty()) return null
        val next = redoStack.removeLast()
        undoStack.addLast(next)
        lastPushAt = 0L
        lastLen = undoStack.last().text.length
        return next
    }
}
