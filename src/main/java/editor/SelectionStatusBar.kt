/*
 * Renders a single status row showing the cursor line and column, the selection length and the
 * total character count. An optional diagnostic label and workspace path follow them. The caller
 * supplies every value, and the composable only formats it as small label text. All items use the
 * muted colour except the diagnostic, which uses the error colour.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun SelectionStatusBar(
    ln: Int,
    col: Int,
    selLen: Int,
    totalLen: Int,
    wrapOn: Boolean,
    onToggleWrap: () -> Unit,
    modifier: Modifier = Modifier,
    diagLabel: String? = null,
    workspacePath: String? = null
) {
    // Border comes after background and before padding, so it outlines the full row while the 10
    // by 3 dp padding sits inside it; items are spaced 12 dp apart and centred vertically.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(EditorColors.gutterBg)
            .border(1.dp, EditorColors.gutterLine)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Ln $ln, Col $col",
            color = EditorColors.mutedFg,
            style = MaterialTheme.typography.labelSmall
        )
        // Only a positive length shows the count, so a zero or negative selection length adds no
        // item.
        if (selLen > 0) {
            Text(
                text = "$selLen selected",
                color = EditorColors.mutedFg,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // The count is shown as passed in, with no pluralisation, so 1 reads "1 chars".
        Text(
            text = "$totalLen chars",
            color = EditorColors.mutedFg,
            style = MaterialTheme.typography.labelSmall
        )
        // A null label hides the item; otherwise it is kept to one line and cut with an ellipsis
        // when it does not fit.
        if (diagLabel != null) {
            Text(
                text = diagLabel,
                color = SeverityColors.error,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Same as the diagnostic: omitted when null, otherwise one line with an ellipsis.
        if (workspacePath != null) {
            Text(
                text = workspacePath,
                color = EditorColors.mutedFg,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
