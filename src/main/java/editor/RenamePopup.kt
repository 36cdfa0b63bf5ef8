/*
 * Renders a popup for renaming a function: a header with the function's display name, a monospace
 * input prefilled with its name, and a status line below. Submitting passes the text to onSubmit,
 * which returns an error message or null. A non-null message is shown in the error color in place
 * of the call summary, and editing the text clears it.
 */
package editor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import ge.devtool.app.ui.LocalMonoFontFamily
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.uiId

@Composable
fun RenameOverlay(renameView: RenameView, onSubmit: (String) -> String?, onDismiss: () -> Unit) {
    // Both states are keyed on renameView, so opening the popup for another view resets the input
    // to that function's name and clears any old error.
    val input = remember(renameView) { mutableStateOf(renameView.function.name) }
    val error = remember(renameView) { mutableStateOf<String?>(null) }
    // The popup is focusable so the input can take key events; clicking outside it calls
    // onDismiss.
    Popup(popupPositionProvider = ClampedPopupPosition(renameView.anchor),
      onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Surface(modifier = Modifier.uiId("editor.rename").width(360.dp), shape = RoundedCornerShape(8.dp),
          color = MaterialTheme.colorScheme.surfaceContainerHigh, shadowElevation = 12.dp,
          border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f))) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Rename", style = MaterialTheme.typography.labelMedium,
                      color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(renameView.function.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis,
                      fontFamily = LocalMonoFontFamily.current,
                      fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium,
                      color = MaterialTheme.colorScheme.onSurface)
                }
                // Typing clears the error so the status line goes back to the summary. onSubmit's
                // return value is stored as the error, so a null return clears it.
                TextInput(input.value, { input.value = it; error.value = null }, Modifier.fillMaxWidth(),
                  isError = error.value != null,
                  onSubmit = { val e = onSubmit(input.value); error.value = e },
                  onCancel = onDismiss, autoFocus = true, monospace = true)
                Text(error.value ?: renameView.callSummary(),
                  style = MaterialTheme.typography.labelSmall,
                  color = if (error.value != null) MaterialTheme.colorScheme.error
                          else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * For calls = 3 and units = 2 this gives "Also renames 3 calls in 2 units; undo covers this unit
 * only." For calls = 1 and units = 1 it gives "Also renames 1 call in 1 unit." The key hints are
 * added after the when, so every branch ends with them, including the zero-call case.
 */
private fun RenameView.callSummary(): String = when {
    calls == 0 -> "No calls yet."
    else -> "Also renames ${calls} call${if (calls == 1) "" else "s"} in " +
        "${units} unit${if (units == 1) "" else "s"}" +
        (if (units > 1) "; undo covers this unit only." else ".")
} + "  ↵ Rename  Esc Close"
