/*
 * Renders two editor UI pieces. The first is a non-focusable popup that shows what a ref resolves
 * to: per-language translation rows, a plain value, or a hint. The second is a panel summarizing
 * diagnostics. RefValuePopup wraps RefValueContent in a Popup positioned by ClampedPopupPosition
 * from the tooltip's anchor. RefValueContent picks one of three bodies and hands each translation
 * row to LanguageRow. ProblemsSection shows a count header, the first five diagnostics each with a
 * severity dot, and a note on any remainder.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.uiId

/** Non-focusable popup showing what a ref resolves to. */
@Composable
fun RefValuePopup(tooltip: ValueTooltip, onDismissRequest: () -> Unit) {
    // With focusable set to false, the popup does not take key focus, so input keeps going to
    // whatever held it while the popup is shown.
    Popup(
        popupPositionProvider = ClampedPopupPosition(tooltip.anchor),
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(
            focusable = false,
        ),
    ) {
        RefValueContent(tooltip)
    }
}

@Composable
private fun RefValueContent(tooltip: ValueTooltip) {
    // The width is bounded between 160 and 480 dp, so a long value wraps inside the card instead
    // of widening it without limit.
    Column(
        modifier = Modifier.uiId("editor.refValue")
            .widthIn(min = 160.dp, max = 480.dp)
            .background(EditorColors.popupBg, RoundedCornerShape(6.dp))
            .border(1.dp, EditorColors.gutterLine, RoundedCornerShape(6.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(tooltip.label, color = EditorColors.profileRefColor,
            fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = AppFonts.mono)
        val translations = tooltip.translations
        // Branch order sets precedence. A non-null translations list, even an empty one, wins over
        // value and hint, and value wins over hint. If all three are null, only the label is
        // shown.
        when {
            // One row per language, the effective one checkmarked and bolded.
            translations != null -> {
                if (translations.isEmpty()) {
                    // An empty translations list falls back to the hint, or to fixed text when
                    // there is no hint. It never falls through to value.
                    Text(tooltip.hint ?: "No languages defined.", color = EditorColors.mutedFg,
                        fontSize = 11.sp)
                } else {
                    translations.forEach { row -> LanguageRow(row) }
                }
            }
            // The ref's plain value.
            tooltip.value != null ->
                Text(tooltip.value, color = EditorColors.defaultFg,
                    fontSize = 12.sp, fontFamily = AppFonts.mono)
            // Otherwise a short note, if there is one.
            tooltip.hint != null ->
                Text(tooltip.hint, color = EditorColors.mutedFg,
                    fontSize = 11.sp)
        }
    }
}

@Composable
private fun LanguageRow(row: TranslationTooltipRow) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The effective language gets a checkmark prefix, the ref colour and bold weight. Every
        // other language is muted. The 64 dp minimum width lines up the arrows when language names
        // are short, while longer names push them right.
        Text(
            text = if (row.effective) "✓ ${row.language}" else row.language,
            color = if (row.effective) EditorColors.profileRefColor else EditorColors.mutedFg,
            fontSize = 11.sp,
            fontWeight = if (row.effective) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.widthIn(min = 64.dp),
        )
        Text("→", color = EditorColors.mutedFg, fontSize = 11.sp)
        // A null value shows as a muted dash. weight(1f) gives the value whatever row width is
        // left after the language and arrow, so long text wraps there.
        Text(
            text = row.value ?: "—",
            color = if (row.value != null) EditorColors.defaultFg else EditorColors.mutedFg,
            fontSize = 12.sp,
            fontFamily = AppFonts.mono,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Panel listing the first five diagnostics, with the total count in the
 * header and a note on how many more there are.
 */
@Composable
fun ProblemsSection(diagnostics: List<Diagnostic>, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.uiId("editor.problems"),
        shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 8.dp, bottomEnd = 8.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)),
    ) {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Problems (${diagnostics.size})",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
            // The header counts every diagnostic, but only the first five get a row. For example,
            // 8 diagnostics give "Problems (8)", five rows, then "… and 3 more".
            diagnostics.take(5).forEach { d ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top) {
                    // The when covers Error, Warning and Info with no else branch, so a new
                    // severity must be given a colour here.
                    val color = when (d.severity) {
                        DiagnosticSeverity.Error -> SeverityColors.error
                        DiagnosticSeverity.Warning -> SeverityColors.warning
                        DiagnosticSeverity.Info -> SeverityColors.info
                    }
                    // The dot is 8 by 8 dp. Because the row aligns children to the top, the 5 dp
                    // top padding sets its height against the message's first line.
                    Box(Modifier.padding(top = 5.dp).width(8.dp).height(8.dp)
                        .background(color, CircleShape))
                    Text(d.message, color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
            // The note appears only when more than five diagnostics exist, so exactly five show no
            // note.
            if (diagnostics.size > 5) {
                Text("… and ${diagnostics.size - 5} more",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
