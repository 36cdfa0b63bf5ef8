/*
 * Shows a focusable popup that lists structure entries and jumps to a source line when one is
 * clicked. toOutlineItems builds StructureNode entries from the named values BlockAnalyzer finds
 * in the tokens. StructurePopup places the popup with ClampedPopupPosition at the given offset and
 * passes the nodes to StructureContent. StructureContent draws a counted header and a lazy list of
 * clickable rows.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ge.devtool.app.ui.chrome.uiId

@Composable
fun StructurePopup(
    nodes: List<StructureNode>,
    offset: IntOffset,
    onItemClick: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // With an empty list no Popup is composed at all, so nothing can request onDismiss from here.
    if (nodes.isEmpty()) return
    // Focusable so the popup takes key input, and back presses or outside clicks reach onDismiss
    // through onDismissRequest.
    val props = PopupProperties(focusable = true)
    Popup(
        popupPositionProvider = ClampedPopupPosition(offset),
        onDismissRequest = onDismiss,
        properties = props,
    ) {
        StructureContent(nodes, onItemClick, onDismiss)
    }
}

/**
 * Depth is doubled into indent; a depth of 3 gives indent 6, which becomes 10 + 6 * 4 = 34 dp of
 * start padding per row.
 */
fun toOutlineItems(tokens: List<Token>): List<StructureNode> =
    BlockAnalyzer.namedValues(tokens).map { nv ->
        StructureNode(nv.key, nv.detail, nv.depth * 2, nv.line)
    }

@Composable
private fun StructureContent(
    nodes: List<StructureNode>,
    onItemClick: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .uiId("editor.structure")
            .widthIn(min = 320.dp, max = 480.dp)
            .heightIn(max = 480.dp)
            .background(EditorColors.popupBg, RoundedCornerShape(6.dp))
            .border(1.dp, EditorColors.gutterLine, RoundedCornerShape(6.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header shows the total entry count, for example "Structure (5)" for five nodes.
        Text(
            text = "Structure (${nodes.size})",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = EditorColors.mutedFg,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            items(
                count = nodes.size,
                key = { "$it:${nodes[it].sourceLine}" },
                contentType = { null },
            ) { idx ->
                val node = nodes[idx]
                // Start padding grows by 4 dp per indent unit from a 10 dp base, so indent 0 sits
                // at 10 dp.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The jump target is reported before the popup is closed.
                            onItemClick(node.sourceLine)
                            onDismiss()
                        }
                        .padding(start = (10 + node.indent * 4).dp, top = 3.dp, end = 10.dp, bottom = 3.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = node.label,
                        color = EditorColors.defaultFg,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The command appears only when the node has one, after two spaces that set it
                    // apart from the label.
                    if (node.command != null) {
                        Text(
                            text = "  ${node.command}",
                            color = EditorColors.cmdColor,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}
