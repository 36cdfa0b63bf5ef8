package ge.devtool.app.ui.chrome

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop

/**
 * A [TextFieldState] kept in step with a plain [value]: typing reports the text to [onValueChange],
 * and a [value] set from outside replaces the field's text with the caret at the end.
 */
@Composable
fun rememberSyncedTextFieldState(value: String, onValueChange: (String) -> Unit): TextFieldState {
    // [value] is read here only on first composition; later values arrive through the effect
    // below.
    val state = remember { TextFieldState(value) }
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    // Texts reported to onValueChange that have not come back through value yet; a value found
    // here is the caller's echo of typing, not an outside change.
    val sent = remember { ArrayDeque<String>() }
    LaunchedEffect(value) {
        // Every pending text older than the echo is dropped too, so a caller that skips
        // intermediate values does not leave stale entries.
        val echoed = sent.indexOf(value)
        if (echoed >= 0) {
            repeat(echoed + 1) { sent.removeFirst() }
        } else if (state.text.toString() != value) {
            // An outside change supersedes anything still pending.
            sent.clear()
            state.setTextAndPlaceCursorAtEnd(value)
        }
    }
    LaunchedEffect(state) {
        // `drop(1)` skips the text present at start, so the initial value is not reported as
        // typing.
        snapshotFlow { state.text.toString() }.drop(1).collect {
            sent.addLast(it)
            currentOnValueChange(it)
        }
    }
    return state
}
