/*
 * Shows the available quick fixes in a floating popup at a caller-supplied offset, positioned by a
 * ClampedPopupPosition built from that offset. When a diagnostic is passed, the list is headed by
 * its message and a dot colored by severity. The caller owns all the state: selectedIndex only
 * decides which row is highlighted, a click reports the fix through onSelect, and dismissal goes
 * through onDismiss.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import ge.devtool.app.ui.chrome.uiId

@Composable
fun ShowQuickFixes(
    quickFixes: List<QuickFix>,
    selectedIndex: Int,
    position: IntOffset,
    diagnostic: Diagnostic?,
    onSelect: (QuickFix) -> Unit,
    onDismiss: () -> Unit,
) {
    // An empty list draws no popup at all, so the diagnostic header is not shown either.
    if (quickFixes.isEmpty()) return

    // With focusable = false the popup does not take keyboard focus, and nothing here changes
    // selectedIndex; the highlight only moves when the caller passes a new index.
    Popup(
        onDismissRequest = onDismiss,
        popupPositionProvider = ClampedPopupPosition(position),
        properties = PopupProperties(focusable = false),
    ) {
        // The width stays between 240 and 480 dp. The background and the border use the same 6 dp
        // rounded shape, so the border follows the rounded corners.
        Column(
            modifier = Modifier
                .uiId("editor.quickFix")
                .widthIn(min = 240.dp, max = 480.dp)
                .background(EditorColors.popupBg, RoundedCornerShape(6.dp))
                .border(1.dp, EditorColors.gutterLine, RoundedCornerShape(6.dp))
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Context header — the issue at hand. Only shown when a
            // diagnostic is in scope.
            if (diagnostic != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Severity dot inline.
                    val dotColor = when (diagnostic.severity) {
                        // Because this when is used as an expression, it must cover every
                        // DiagnosticSeverity, so a new severity will not compile until it is given
                        // a color here.
                        DiagnosticSeverity.Error -> SeverityColors.error
                        DiagnosticSeverity.Warning -> SeverityColors.warning
                        DiagnosticSeverity.Info -> SeverityColors.info
                    }
                    // The dot has no content. Its size comes only from the inner 4 dp padding on
                    // each side, giving an 8 dp circle. The 6 dp end padding comes before the
                    // background, so that gap is not painted.
                    Box(
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .background(dotColor, CircleShape)
                            .padding(4.dp)
                    )
                    Text(
                        text = diagnostic.message,
                        color = EditorColors.mutedFg,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // This divider draws the same way: the 1 dp top padding after the background makes
                // a 1 dp line, inset 8 dp at each side.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                        .background(EditorColors.gutterLine)
                        .padding(top = 1.dp),
                )
            }

            for ((index, qf) in quickFixes.withIndex()) {
                // A selectedIndex outside the list, such as -1, leaves every row transparent.
                val bg = if (index == selectedIndex) EditorColors.selBg else androidx.compose.ui.graphics.Color.Transparent
                // The background and clickable come before the padding, so both the highlight and
                // the click target cover the full padded row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(bg)
                        .clickable { onSelect(qf) }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "💡",
                        modifier = Modifier.padding(end = 6.dp),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        text = qf.title,
                        color = EditorColors.defaultFg,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
