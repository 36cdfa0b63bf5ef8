/*
 * Shows a schema documentation hover in a popup placed from a given offset by
 * ClampedPopupPosition. The popup holds a bold title, then an optional body, then an optional
 * highlighted example. Callers supply the DsHover, the offset and a dismiss callback. The content
 * is a fixed-size-bounded, scrollable column.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import ge.devtool.app.ui.chrome.uiId

import kotlin.text.isNotBlank

@Composable
fun ShowSchemaDocs(hover: DsHover, offset: IntOffset, onDismiss: () -> Unit) {
    // Making the popup non-focusable keeps keyboard focus in the editor, so typing continues while
    // the docs are shown. Any dismiss request from the popup is passed to onDismiss.
    Popup(
        popupPositionProvider = ClampedPopupPosition(offset),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = false),
        content = { SchemaDocsContent(hover) },
    )
}

@Composable
private fun SchemaDocsContent(hover: DsHover) {
    // Width is kept between 280 and 520 dp, and height is capped at 320 dp. Because verticalScroll
    // is applied after padding, long content scrolls inside the padded box.
    Column(
        modifier = Modifier.uiId("editor.schemaDocs")
            .widthIn(min = 280.dp, max = 520.dp)
            .heightIn(max = 320.dp)
            .background(EditorColors.popupBg, RoundedCornerShape(6.dp))
            .border(1.dp, EditorColors.gutterLine, RoundedCornerShape(6.dp))
            .padding(10.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            hover.title,
            style = editorTextStyle().copy(
                color = EditorColors.defaultFg,
                fontWeight = FontWeight.Bold,
            ),
        )
        // A body that is empty or only whitespace is left out entirely, so spacedBy adds no extra
        // gap.
        if (hover.body.isNotBlank()) {
            Text(
                hover.body,
                color = EditorColors.mutedFg,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Unlike the body, the example goes through highlightText and uses the editor text style.
        if (hover.example.isNotBlank()) {
            Text(
                highlightText(hover.example),
                style = editorTextStyle().copy(color = EditorColors.defaultFg),
            )
        }
    }
}
