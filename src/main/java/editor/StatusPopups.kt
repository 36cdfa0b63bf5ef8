/*
 * Shows one diagnostic as a small popup chip that does not take focus. ShowStatusPopup places the
 * popup through ClampedPopupPosition at the caller's offset and fills it with StatusRow, which
 * draws a rounded, bordered row holding a severity-colored dot and the message text.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * A popup at [offset] showing a small bordered chip with a severity marker and the message of
 * [diagnostic]. Not focusable.
 */
@Composable
internal fun ShowStatusPopup(diagnostic: Diagnostic, offset: IntOffset) {
    Popup(
        popupPositionProvider = ClampedPopupPosition(offset),
        properties = PopupProperties(focusable = false),
    ) {
        StatusRow(diagnostic)
    }
}

/**
 * The row's width stays between 120 and 480 dp, so a short message still gets a minimum-width chip
 * and a long one wraps inside the 480 dp limit.
 */
@Composable
private fun StatusRow(diagnostic: Diagnostic) {
    val shape = RoundedCornerShape(4.dp)
    Row(
        Modifier
            .widthIn(min = 120.dp, max = 480.dp)
            .background(EditorColors.popupBg, shape)
            .border(1.dp, EditorColors.gutterLine, shape)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The when has no else branch, so it must cover every DiagnosticSeverity value and gain a
        // branch if a severity is added.
        val markerColor: Color = when (diagnostic.severity) {
            DiagnosticSeverity.Error -> SeverityColors.error
            DiagnosticSeverity.Warning -> SeverityColors.warning
            DiagnosticSeverity.Info -> SeverityColors.info
        }
        // Modifier order sets the dot's size: the end padding comes before the background, so it
        // is a gap outside the circle, and the inner 4 dp padding on each side makes an empty box
        // 8 by 8 dp.
        Box(
            Modifier
                .padding(end = 6.dp)
                .background(markerColor, CircleShape)
                .padding(4.dp),
        )
        Text(
            text = diagnostic.message,
            color = EditorColors.defaultFg,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
