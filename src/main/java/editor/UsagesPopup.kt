/*
 * Shows a popup listing the calls held in a UsagesView: a header with the qualified name and a
 * count badge, a scrollable list of rows, and a key-hint footer. UsagesPopup owns the selected
 * index and a scroll counter. Arrow, Enter and Esc keys go through handleUsageKey. Arrow moves
 * update the selection and bump the counter, which relaunches an effect that calls
 * ensureItemVisible2. Pointer hover in UsageRow updates only the selection. Each row's text is
 * passed through highlightText and then highlightCall, which adds bold, tinted spans over the
 * calls of the routine's name.
 */
package editor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import ge.devtool.app.ui.LocalMonoFontFamily
import ge.devtool.app.ui.chrome.uiId

/**
 * The "Find Usages" popup — a list of every call of a routine. Each row reads
 * `text  unit:line` with the called name highlighted; clicking a row or pressing Enter
 * selects it and closes the popup. Arrow keys move the highlight, Esc closes.
 */
@Composable
fun UsagesPopup(
    usages: UsagesView,
    onSelect: (UsageItem) -> Unit,
    onClose: () -> Unit,
) {
    // Both states are keyed on usages, so a new UsagesView resets them to 0. Because the scroll
    // effect ignores 0, a fresh list never scrolls until an arrow key is pressed.
    var selectedIndex by remember(usages) { mutableIntStateOf(0) }
    var scrollTarget by remember(usages) { mutableIntStateOf(0) }
    // This list state is not keyed on usages, so the scroll offset carries over when the view
    // changes while the popup stays shown.
    val listState = rememberLazyListState()
    val requester = remember { FocusRequester() }

    // Focus is requested once, on first composition, so key events reach onPreviewKeyEvent without
    // a click first. runCatching drops any exception from requestFocus rather than letting it
    // propagate.
    LaunchedEffect(Unit) {
        runCatching { requester.requestFocus() }
    }

    // Only arrow keys bump scrollTarget, so mouse hover never jumps the list under the cursor.
    LaunchedEffect(scrollTarget) {
        // The counter's value carries no meaning; each increment only restarts this effect, which
        // then reads the selectedIndex current at launch.
        if (scrollTarget > 0) listState.ensureItemVisible2(selectedIndex)
    }

    // The chosen item is reported before the popup is closed, for both Enter and mouse clicks.
    val select: (UsageItem) -> Unit = { item ->
        onSelect(item)
        onClose()
    }
    Popup(
        popupPositionProvider = ClampedPopupPosition(usages.anchor),
        onDismissRequest = onClose,
        properties = PopupProperties(focusable = true),
    ) {
        // focusRequester comes before focusable so the requester attaches to this focus target.
        // Only KeyDown events reach handleUsageKey, because the && short-circuits. Returning true
        // consumes the event before children see it.
        Surface(
            modifier = Modifier
                .uiId("editor.usages")
                .width(520.dp)
                .focusRequester(requester)
                .focusable()
                .onPreviewKeyEvent { event ->
                    event.type == KeyEventType.KeyDown && handleUsageKey(
                        event.key,
                        usages,
                        selectedIndex,
                        { selectedIndex = it; scrollTarget += 1 },
                        select,
                        onClose,
                    )
                },
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            shadowElevation = 12.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)),
        ) {
            Column {
                UsagesHeader(usages)
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f))
                // With no items, the message replaces UsagesList, so the footer hint is not shown
                // either. The keys still work: Down stays at 0, and Enter finds nothing to select.
                if (usages.items.isEmpty()) {
                    Text(
                        "No unit calls it yet.",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // This onMove sets only the selection, not scrollTarget, so hovering never
                    // scrolls the list.
                    UsagesList(
                        usages,
                        selectedIndex,
                        listState,
                        onMove = { selectedIndex = it },
                        onSelect = select,
                    )
                }
            }
        }
    }
}

/**
 * Brings index into view with the least movement. first is the top visible row. last is the last
 * row that fits fully inside the viewport, falling back to first when none does. If nothing is
 * laid out yet, it returns without scrolling. A target above first becomes the top row. A target
 * below last shifts the top down by the overshoot. Example: first 3, last 8, index 9 gives
 * scrollToItem(4).
 */
private suspend fun LazyListState.ensureItemVisible2(index: Int) {
    val first = layoutInfo.visibleItemsInfo.firstOrNull()?.index ?: return
    // A bottom row that is cut off does not count as visible, so moving onto it scrolls it fully
    // into view.
    val last = layoutInfo.visibleItemsInfo.lastOrNull { it.offset + it.size <= layoutInfo.viewportEndOffset }?.index ?: first
    if (index < first) {
        scrollToItem(index)
    } else if (index > last) {
        scrollToItem((first + (index - last)).coerceAtLeast(0))
    }
}

// Returns true when the key was handled by the popup.
private fun handleUsageKey(
    key: Key,
    usages: UsagesView,
    selectedIndex: Int,
    onMove: (Int) -> Unit,
    onSelect: (UsageItem) -> Unit,
    onClose: () -> Unit,
): Boolean {
    when (key) {
        // Down clamps to the last index. For example, with 5 items, Down at 4 stays at 4. On an
        // empty list lastIndex is -1, which is coerced to 0.
        Key.DirectionDown -> onMove((selectedIndex + 1).coerceAtMost(usages.items.lastIndex.coerceAtLeast(0)))
        Key.DirectionUp -> onMove((selectedIndex - 1).coerceAtLeast(0))
        // An index with no item does nothing, but the key is still reported as handled.
        Key.Enter, Key.NumPadEnter -> usages.items.getOrNull(selectedIndex)?.let { onSelect(it) }
        Key.Escape -> onClose()
        else -> return false
    }
    // Each of the listed keys is consumed even when it changes nothing, such as Up at 0.
    return true
}

@Composable
private fun UsagesList(
    usages: UsagesView,
    selectedIndex: Int,
    listState: LazyListState,
    onMove: (Int) -> Unit,
    onSelect: (UsageItem) -> Unit,
) {
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp).padding(vertical = 4.dp),
    ) {
        // Rows are keyed by position, which stays unique even when two items are equal.
        itemsIndexed(usages.items, key = { index, _ -> index }) { index, item ->
            UsageRow(
                item,
                usages.name,
                selected = index == selectedIndex,
                onHover = { onMove(index) },
                onClick = { onSelect(item) },
            )
        }
    }
    // The divider and the hint live inside UsagesList, so they appear only when there are items.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f))
    Text(
        "\u21b5 Open   Esc Close",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun UsagesHeader(usages: UsagesView) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 10.dp, top = 8.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Usages of", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        // The weight gives the name the leftover width and lets it ellipsize, so the count badge
        // after it always keeps its space.
        Text(
            usages.qualifiedName,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalMonoFontFamily.current,
            style = MaterialTheme.typography.labelMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        Text(
            usages.items.size.toString(),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
                .padding(horizontal = 7.dp, vertical = 1.dp),
        )
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun UsageRow(
    item: UsageItem,
    name: String,
    selected: Boolean,
    onHover: () -> Unit,
    onClick: () -> Unit,
) {
    // The outer padding insets the selection background from the popup edges. The inner padding
    // comes after clickable, so the whole padded row is the click target. Pointer Enter reports
    // hover, which moves the selection to this row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp)
            .background(
                if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f) else Color.Transparent,
                RoundedCornerShape(5.dp),
            )
            .onPointerEvent(PointerEventType.Enter) { onHover() }
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The code text takes the width left over after the location column. That column caps the
        // unit name at 160dp.
        Text(
            highlightCall(
                highlightText(item.text),
                name,
                MaterialTheme.colorScheme.primary.copy(alpha = 0.22f),
            ),
            style = MaterialTheme.typography.bodySmall,
            fontFamily = LocalMonoFontFamily.current,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                item.unitName,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.widthIn(max = 160.dp),
            )
            Text(
                ":${item.line}",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall,
                fontFamily = LocalMonoFontFamily.current,
            )
        }
    }
}

// Bold and tint every occurrence of the called name followed by "(" — the call itself.
private fun highlightCall(text: AnnotatedString, name: String, highlightBg: Color): AnnotatedString = buildAnnotatedString {
    // Appending the whole input keeps the spans from highlightText. The offsets in text.text then
    // line up with the builder's, because the append starts at 0.
    append(text)
    // There are two alternatives. The first matches the name when no word character or dot comes
    // before it. The second matches it right after a dot. Each requires optional whitespace and
    // "(" after the name. For name foo, "foo(" and "a.foo (" match, while "myfoo(" and "foo2(" do
    // not. The parenthesis lies in a lookahead, so it is not styled. Regex.escape makes any
    // characters in the name match literally.
    val rx = Regex("(?<![\\w.])" + Regex.escape(name) + "(?=\\s*\\()|(?<=\\.)" + Regex.escape(name) + "(?=\\s*\\()")
    // IntRange.last is inclusive, while addStyle takes an exclusive end, hence the +1.
    rx.findAll(text.text).forEach { m ->
        addStyle(SpanStyle(fontWeight = FontWeight.SemiBold, background = highlightBg), m.range.first, m.range.last + 1)
    }
}
