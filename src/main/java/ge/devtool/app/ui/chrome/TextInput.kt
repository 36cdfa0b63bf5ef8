/*
 * Renders a one-line BasicTextField in a 4 dp rounded frame, with colours from
 * ConductorChromeTokens. The String value is passed straight through, so the caller owns the text
 * and must feed each onValueChange back as value. Keys are checked in the preview phase, before
 * the field handles them, so Enter and Esc are consumed there. Only key-down events count, so each
 * press fires onSubmit or onCancel once and not again on release.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.LocalMonoFontFamily

/**
 * Framed single-line text field. Enter calls [onSubmit], Esc calls [onCancel]; [autoFocus] takes
 * focus once on entry; [monospace] uses the mono family; [isError] turns the frame red.
 */
@Composable
fun TextInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    onSubmit: () -> Unit = {},
    onCancel: () -> Unit = {},
    autoFocus: Boolean = false,
    monospace: Boolean = false,
) {
    // Remembered so the same requester stays attached to the field across recompositions.
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the effect enters composition. If autoFocus
    // later turns true, the effect enters then and requests focus at that point.
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
    // A single shape is shared by the background and the border, so the fill and the frame have
    // matching corners.
    val shape = RoundedCornerShape(4.dp)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .focusRequester(focus)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Returning true consumes the key, so neither Enter nor Esc reaches the text
                // field. Every other key returns false and is handled normally.
                when (e.key) {
                    // Both the main Enter key and the keypad Enter key submit.
                    Key.Enter, Key.NumPadEnter -> { onSubmit(); true }
                    Key.Escape -> { onCancel(); true }
                    else -> false
                }
            }
            .background(ConductorChromeTokens.background, shape)
            .border(1.dp, if (isError) Color(0xFFDC2626) else ConductorChromeTokens.border, shape)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        singleLine = true,
        textStyle = TextStyle(
            color = ConductorChromeTokens.text,
            fontSize = 13.sp,
            fontFamily = if (monospace) LocalMonoFontFamily.current else null,
        ),
        cursorBrush = SolidColor(ConductorChromeTokens.text),
    )
}
