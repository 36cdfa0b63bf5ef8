/*
 * Draws a code-completion popup beside an anchor point: a scrolling list of candidate rows and,
 * when the selected candidate has a non-blank description, a fixed-width documentation panel to
 * its right. The caller owns the item list and the selected index. popup clamps that index,
 * scrolls the list to it whenever it changes, and hands clicks and dismiss requests back through
 * callbacks. The list width comes from the measured width of the longest label plus fixed room,
 * clamped by clampWidth. Each row carries a badge whose letter comes from kindSymbol and whose
 * colour groups token types.
 */
package editor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ge.devtool.app.ui.LocalMonoFontFamily
import ge.devtool.app.ui.chrome.uiId

object CompletionPopup {

    val listPadding = 34.dp

    // Room around the label: list padding, spacing, detail column and end padding.
    private val widthPadding = 182.dp
    /**
     * Bounds for clampWidth: a 100 dp label gives 282 dp, which is raised to 360 dp, and a 600 dp
     * label gives 782 dp, which is cut to 720 dp.
     */
    private val minWidth = 360.dp
    private val maxWidth = 720.dp

    @Composable
    fun popup(
        items: List<CompletionItem>,
        selectedIndex: Int,
        anchorOffset: IntOffset,
        lineHeight: Int,
        onItemClick: (CompletionItem) -> Unit,
        onDismiss: () -> Unit,
    ) {
        // With no items no Popup is composed at all. This return also keeps coerceIn below from
        // getting the range 0..-1, which throws IllegalArgumentException.
        if (items.isEmpty()) return

        // The selected index is clamped into the list, so with 5 items an index of 7 becomes 4 and
        // -1 becomes 0.
        val safeSelected = selectedIndex.coerceIn(0, items.lastIndex)
        val lazyState = rememberLazyListState()

        // The effect runs on first composition and again on each selection change. A new key
        // cancels any scroll animation still running and starts one toward the new row.
        LaunchedEffect(safeSelected) {
            lazyState.animateScrollToItem(safeSelected)
        }

        // This text only decides whether the docs panel is drawn.
        val selectedDocs = items[safeSelected].description

        // The second argument is lineHeight plus 24 dp converted to pixels at the current density.
        // Because the popup is not focusable, key events keep going to the focused editor instead
        // of the popup.
        Popup(
            popupPositionProvider = FlipAbovePositionProvider(
                anchorOffset,
                lineHeight + with(LocalDensity.current) { 24.dp.roundToPx() }, // the anchor is 12 dp below the line
            ),
            onDismissRequest = onDismiss,
            properties = PopupProperties(focusable = false),
        ) {
            // Height is capped at 280 dp. Past that the lazy list scrolls, and the docs column
            // scrolls on its own.
            Surface(
                modifier = Modifier
                    .uiId("editor.completion")
                    .heightIn(max = 280.dp),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                shadowElevation = 12.dp,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)),
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every row fills this one computed width. A label wider than the clamped
                    // width is ellipsized in its row.
                    LazyColumn(
                        modifier = Modifier.width(maxItemWidth(items)),
                        state = lazyState,
                    ) {
                        // LazyColumn rejects duplicate keys. Putting the index in the key keeps
                        // two items with the same type and label from colliding.
                        items(
                            count = items.size,
                            key = { index -> completionItemKey(index, items[index]) },
                        ) { index ->
                            val item = items[index]
                            showItemRow(
                                item = item,
                                selected = index == safeSelected,
                                onClick = { onItemClick(item) },
                            )
                        }
                    }

                    if (selectedDocs.isNotBlank()) {
                        renderDocs(items[safeSelected])
                    }
                }
            }

        }
    }

    /**
     * Index 2 with type COMMAND and label "say" gives "2:COMMAND:say", provided the type prints as
     * its constant name.
     */
    private fun completionItemKey(index: Int, item: CompletionItem): Any = "$index:${item.type}:${item.label}"

    @Composable
    private fun maxItemWidth(items: List<CompletionItem>): Dp {
        val textMeasurer = rememberTextMeasurer()
        val monoFamily = LocalMonoFontFamily.current

        val labelStyle = MaterialTheme.typography.bodySmall.copy(
            fontWeight = FontWeight.SemiBold,
            fontFamily = monoFamily,
        )
        val density = LocalDensity.current
        // The label is picked by character count, not by measured width, which fits a monospace
        // family. Ties go to the first such item. The result is recomputed only when the items or
        // the style change.
        val longestLabel = remember(items, labelStyle) {
            items.maxByOrNull { it.label.length }?.label ?: ""
        }
        // Only the one chosen label is measured, and only again when it or the style changes.
        val labelWidthPx = remember(longestLabel, labelStyle) {
            textMeasurer.measure(text = longestLabel, style = labelStyle).size.width
        }

        val labelWidthDp = with(density) { labelWidthPx.toDp() }

        return clampWidth(labelWidthDp)
    }

    /**
     * The added 182 dp covers the badge, the spacing, the 130 dp detail column and the padding
     * around the label.
     */
    fun clampWidth(labelWidth: Dp): Dp = (labelWidth + widthPadding).coerceIn(minWidth, maxWidth)

    @Composable
    private fun renderDocs(item: CompletionItem) {
        // The panel's width is fixed at 260 dp. It scrolls vertically inside the popup's 280 dp
        // height cap.
        Column(
            modifier = Modifier
                .uiId("editor.completionDocs")
                .width(260.dp)
                .background(MaterialTheme.colorScheme.surfaceContainer)
                .verticalScroll(rememberScrollState())
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The detail text is shown in the mono family as a heading above the description.
            Text(
                text = item.detail,
                color = MaterialTheme.colorScheme.onSurface,
                fontFamily = LocalMonoFontFamily.current,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = item.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // The example block appears only when the example is non-blank. The text passes
            // through highlightText before display.
            if (item.example.isNotBlank()) {
                Text(
                    text = highlightText(item.example),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontFamily = LocalMonoFontFamily.current,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    @Composable
    private fun showItemRow(item: CompletionItem, selected: Boolean, onClick: () -> Unit) {
        // The selected row gets an 18% primary tint. clickable comes before padding, so the padded
        // edges of the row also take clicks.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else Color.Transparent,
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            kindBadge(kind = item.type)

            // weight(1f) gives the label the space left after the 16 dp badge, the 130 dp detail
            // and the 8 dp gaps.
            Text(
                text = item.label,
                modifier = Modifier.weight(1f),
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontFamily = LocalMonoFontFamily.current,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = item.detail,
                modifier = Modifier.width(130.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.78f),
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    @Composable
    private fun kindBadge(kind: TokenType) {
        val scheme = MaterialTheme.colorScheme
        // This when has no else branch, so a new TokenType constant stops compiling here and in
        // kindSymbol until both handle it. Types in one branch share a colour and differ only by
        // letter.
        val (letter, color) = when (kind) {
            TokenType.COMMAND, TokenType.SELECTOR -> kindSymbol(kind) to scheme.primary
            TokenType.KEYWORD, TokenType.PARAM, TokenType.TRANSLATION -> kindSymbol(kind) to scheme.tertiary
            TokenType.OPTION, TokenType.MODIFIER, TokenType.VARIABLE -> kindSymbol(kind) to scheme.secondary
            TokenType.VALUE, TokenType.TEXT -> kindSymbol(kind) to scheme.onSurfaceVariant
        }
        // The badge background is the group colour at 16% alpha, and the letter is drawn over it
        // in the full colour.
        Box(
            modifier = Modifier
                .size(16.dp)
                .background(color.copy(alpha = 0.16f), RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = letter,
                color = color,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    /**
     * Returns one character per token type. The badge uses it, and it is public so other code can
     * show the same letters.
     */
    fun kindSymbol(kind: TokenType): String = when (kind) {
        TokenType.COMMAND -> "c"
        TokenType.SELECTOR -> "s"
        TokenType.KEYWORD -> "k"
        TokenType.PARAM -> "@"
        TokenType.TRANSLATION -> "T"
        TokenType.OPTION -> "o"
        TokenType.MODIFIER -> "."
        TokenType.VARIABLE -> "$"
        TokenType.VALUE -> "v"
        TokenType.TEXT -> "\""
    }
}
