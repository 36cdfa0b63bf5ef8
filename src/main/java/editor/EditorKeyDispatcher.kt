/*
 * Routes editor key-down events to editing helpers in a fixed order: the onAltToggle shortcut,
 * Shift+Enter, Backspace handling, line removal and unindent, Ctrl/Cmd and Alt+Shift combinations,
 * then Tab, Shift+Tab and Enter. The first handler that claims the event ends the chain, and its
 * result becomes the consumed flag. Edits leave through onValueChange. Every helper except the
 * Enter paths gets a wrapper that always passes false as the second argument. Order matters:
 * dispatchDeleteKey sees unmodified Backspace before dispatchModifiedKey, and it declines whenever
 * Ctrl or Cmd is held, so Ctrl+Backspace reaches dispatchEditKey.
 */
package editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Handles a key-down event for the editor text field.
 *
 * Returns true when the event was consumed.
 */
fun handleKeyEvent(
        event: KeyEvent,
        value: TextFieldValue,
        onAltToggle: (() -> Unit)?,
        onValueChange: (TextFieldValue, Boolean) -> Unit
): Boolean {
    // Key-up and other event types are never consumed, so each press edits at most once.
    if (event.type != KeyEventType.KeyDown) return false
    // When no toggle callback is given, these shortcuts fall through and end up unconsumed,
    // because dispatchModifiedKey ignores Ctrl+Alt and Shift+Alt+F.
    if (onAltToggle != null && isAltLetterShortcut(event)) {
        onAltToggle()
        return true
    }
    // Adapts onValueChange for helpers that take a single value; always passes false.
    val sendValue: (TextFieldValue) -> Unit = { tfv -> invokeCallback(onValueChange, tfv) }

    if (isShiftEnterPressed(event)) {
        // Shift+Enter: move the caret to the end of the line, then handle Enter
        return moveToLineEnd(value, onValueChange)
    }

    // A true result stops dispatch before the line-removal checks run.
    if (handleBackspaceKey(event, value, sendValue)) {
        return true
    }

    if (dispatchDeleteKey(event, value, sendValue)) {
        return true
    }

    // Null means no handler matched and the Tab/Enter checks run next; any Boolean, even false, is
    // returned as is.
    dispatchModifiedKey(event, value, sendValue)?.let { return it }

    return when {
        event.key == Key.Tab && !event.isShiftPressed -> {
            value.indentOnTab(sendValue)
        }
        event.key == Key.Tab && event.isShiftPressed -> {
            value.unindentLines(sendValue)
        }
        // Any Enter, including Ctrl+Enter or Shift+Enter with other modifiers, lands here; a
        // NumPadEnter press that fails isShiftEnterPressed is not handled.
        event.key == Key.Enter -> {
            value.onEnterPressed(onValueChange)
        }
        else -> false
    }
}

// Shift+Enter (or numpad Enter) with no other modifier.
fun isShiftEnterPressed(e: KeyEvent): Boolean {
    val isEnter = e.key == Key.Enter || e.key == Key.NumPadEnter
    return e.isShiftPressed &&
            !e.isMetaPressed &&
            !e.isCtrlPressed &&
            !e.isAltPressed &&
            isEnter
}

// Moves the caret to the end of the current line, then applies the Enter handling.
private fun moveToLineEnd(
        value: TextFieldValue,
        onValueChange: (TextFieldValue, Boolean) -> Unit
): Boolean {
    val selection = value.selection

    // If a non-empty selection ends just after a '\n', scan from that '\n'
    // so the caret stays on the selected line.
    val endsOnNL =
            !selection.collapsed &&
                    value.text.getOrNull(selection.max - 1) == '\n'
    // Example: text "ab\ncd" with selection 0..3 has '\n' at index 2, so the scan starts at 2 and
    // the caret lands at 2, the end of "ab"; scanning from 3 would give 5.
    val scanStart =
            if (endsOnNL) selection.max - 1
            else selection.max

    val nextNewLineIndex = value.text.indexOf('\n', startIndex = scanStart)
    // The last line has no trailing '\n', so its end is the text length.
    val lineEnd = if (nextNewLineIndex >= 0) nextNewLineIndex else value.text.length

    // Place caret at end-of-line (before newline if present).
    val caretAtEnd =
            value.copy(selection = androidx.compose.ui.text.TextRange(lineEnd))

    // The selection is now collapsed at the line end, so the Enter handling sees no selected text
    // to replace.
    return caretAtEnd.onEnterPressed(onValueChange)
}

// Shortcuts that trigger onAltToggle:
// - Ctrl+Alt+L / Cmd+Option+L
// - Shift+Alt+F without Ctrl/Cmd
fun isAltLetterShortcut(event: KeyEvent): Boolean {
    // Ctrl and Meta are treated alike, covering both platform conventions.
    val commandPressed = event.isMetaPressed || event.isCtrlPressed

    val altL =
            commandPressed &&
                    event.isAltPressed &&
                    !event.isShiftPressed &&
                    event.key == Key.L

    val shiftAltF =
            event.isShiftPressed &&
                    event.isAltPressed &&
                    !commandPressed &&
                    event.key == Key.F

    return altL || shiftAltF
}

private fun dispatchModifiedKey(
        event: KeyEvent,
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit
): Boolean? {
    // True only when neither Meta nor Ctrl is held.
    val modifiersHandled = !event.isMetaPressed && !event.isCtrlPressed

    // Alt+Shift+Arrow (move line)
    if (event.isAltPressed && event.isShiftPressed) {
        // Alt+Shift together with Ctrl/Cmd is left for the Tab/Enter checks.
        if (!modifiersHandled) return null
        return dispatchArrowKey(event, value, onValueChange)
    }

    // Ctrl/Cmd + key (e.g. Ctrl+/ line comment)
    if (!event.isAltPressed && !event.isShiftPressed && !modifiersHandled) {
        return dispatchEditKey(event, value, onValueChange)
    }

    return null
}

private fun dispatchEditKey(
        event: KeyEvent,
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit
): Boolean? = when {
    event.key == Key.Slash -> toggleLineComment(value, onValueChange)
    event.key == Key.D -> DuplicateLine.duplicateLine(value, onValueChange)
    event.key == Key.Backspace -> DeleteCharacter.deleteCharacter(value, onValueChange)
    // Meta is excluded, so only Ctrl+Y deletes here.
    event.key == Key.Y && !event.isMetaPressed -> DeleteCharacter.deleteCharacter(value, onValueChange)
    else -> null
}

private fun dispatchArrowKey(
        event: KeyEvent,
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit
): Boolean? = when (event.key) {
    Key.DirectionUp -> MoveLine.moveLine(value, onValueChange, up = true)
    Key.DirectionDown -> MoveLine.moveLine(value, onValueChange, up = false)
    else -> null
}

private fun dispatchDeleteKey(
        event: KeyEvent,
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit
): Boolean {
    // Only unmodified Backspace and Delete are handled, so modified variants reach the other
    // dispatchers.
    if (event.isMetaPressed || event.isCtrlPressed) return false
    if (event.isAltPressed || event.isShiftPressed) return false
    val sel = value.selection
    val command =
            when (event.key) {
                Key.Backspace -> LineEdits.removeLineAbove(value.text, sel.start, sel.end)
                Key.Delete -> LineEdits.removeLineBelow(value.text, sel.start, sel.end)
                else -> null
            }
    // A null edit means no line was removed, so the unindent fallback runs next.
    command?.let { edit -> return LineEdits.applyEdit(edit, onValueChange) }

    // Short-circuit ensures unindent is tried only for Backspace; Delete with no edit returns
    // false.
    return event.key == Key.Backspace && value.unindentBeforeCaret(onValueChange)
}

private fun invokeCallback(
        callback: (TextFieldValue, Boolean) -> Unit,
        value: TextFieldValue
) {
    callback.invoke(value, false)
}
