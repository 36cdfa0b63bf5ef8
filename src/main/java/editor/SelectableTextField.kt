/*
 * Renders the editor's text field inside a row and wires pointer and key input to shared editor
 * state. A BasicTextField sits in a horizontally scrolling Box that opens a context menu on
 * right-click. The field becomes read-only with a transparent cursor while the overlay is enabled.
 * The field's layout callback stores the text layout in editorState.layoutResult, and
 * onGloballyPositioned stores its origin in editorState.fieldOrigin. textOffsetAt and anchorOffset
 * read those two values to turn pointer positions into text offsets and window positions for the
 * value tooltip and the diagnostic hover, so both stay inactive until the first layout pass.
 */
package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.LocalTextContextMenu
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun RowScope.SelectableTextField(editorState: EditorState2, searchController: EditorSearchController, overlayState: EditorOverlayState, minHeight: Dp, requester: FocusRequester, density: Density, scrollState: ScrollState) {
    // Holds the Box's measured width in pixels. It is passed to followCursor and used as the
    // field's minimum width, so a short text still fills the visible area.
    var selectionWidth by remember { mutableStateOf(0) }
    followCursor(editorState, overlayState.controller, selectionWidth)
    val contextMenu = remember { EditorContextMenu() }
    var showContextMenu by remember { mutableStateOf<IntOffset?>(null) }
    // Descendants, including BasicTextField, pick up this scroll-into-view behaviour and the
    // remembered context menu instead of the defaults.
    CompositionLocalProvider(
        LocalBringIntoViewSpec provides bringIntoViewSpec,
        LocalTextContextMenu provides contextMenu,
    ) {
        Box(
            modifier = Modifier
                    .weight(1f)
                    .onSizeChanged { selectionWidth = it.width }
                    .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) {
                        // Runs on the Initial pass, so the flag is set before the text field
                        // handles the press. The field's key preview handler clears it again on
                        // the next key event.
                        editorState.isSuppressed = true
                    }
                    .horizontalScroll(editorState.scrollState)
                    .onPointerEvent(PointerEventType.Press) {
                        // Only the secondary button opens the menu. Other buttons leave
                        // showContextMenu unchanged.
                        if (it.button == PointerButton.Secondary) {
                            // An event with no changes carries no position, so the menu is not
                            // opened.
                            val change = it.changes.firstOrNull() ?: return@onPointerEvent
                            showContextMenu = IntOffset(
                                change.position.x.toInt(),
                                change.position.y.toInt(),
                            )
                        }
                    },
            contentAlignment = Alignment.TopStart,
        ) {
            // Copied into a local so the delegated state can be smart-cast to non-null. Setting
            // showContextMenu to null in onDismiss removes the menu on the next composition.
            val contextMenuOffset = showContextMenu
            if (contextMenuOffset != null) {
                ContextMenu(
                    editorContextMenu = contextMenu,
                    fileActions = overlayState.onFocusRequest,
                    offset = contextMenuOffset,
                    onDismiss = { showContextMenu = null },
                )
            }
            // The returned textFieldState and inputTransformation are both handed to
            // BasicTextField below, so the field and editorState are driven by one synced object.
            val synced = rememberSyncedTextFieldState(editorState, searchController, overlayState.isEnabled)
            // The OutputTransformation below is remembered only once. Reading the controller
            // through this updated state makes it use the current controller, not the one from the
            // first composition.
            val controller by rememberUpdatedState(overlayState.controller)
            val outputTransformation = remember {
                OutputTransformation {
                    with(controller) { transformOutput() }
                }
            }
            val highlightStyle = editorTextStyle().copy(color = EditorColors.defaultFg)
            BasicTextField(
                state = synced.textFieldState,
                modifier = Modifier
                    .widthIn(min = with(density) { selectionWidth.toDp() })
                    .defaultMinSize(minHeight = minHeight)
                    .drawLineLayout(overlayState.textStore, overlayState.isEnabled)
                    .padding(horizontal = editorHorizontalPadding(), vertical = 12.dp)
                    .focusRequester(requester)
                    .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) {
                        // Set on the Initial pass of any press inside the field, before the field
                        // itself reacts to the press.
                        editorState.pendingEdit = true
                    }
                    .onGloballyPositioned { coordinates ->
                        val pos = coordinates.positionInWindow()
                        // Stores the window position plus both current scroll offsets, which gives
                        // an origin that does not depend on scrolling. anchorOffset subtracts the
                        // live scroll values again. For example, window x 100 at horizontal scroll
                        // 40 is stored as 140, and at scroll 60 an anchor resolves to 80 plus the
                        // pointer x.
                        editorState.fieldOrigin.value = IntOffset(
                            x = pos.x.toInt() + editorState.scrollState.value,
                            y = pos.y.toInt() + scrollState.value,
                        )
                    }
                    .pointerHoverIcon(
                        icon = if (editorState.ctrlHeld.value) PointerIcon.Hand else PointerIcon.Default,
                    )
                    .valueTooltipOnPress(editorState, overlayState, density, scrollState)
                    .segmentHover(editorState, overlayState, density, scrollState)
                    .onPreviewKeyEvent { event ->
                        editorState.isSuppressed = false

                        // With the overlay enabled the handler consumes nothing, so the event
                        // reaches the read-only field unchanged.
                        if (overlayState.isEnabled) return@onPreviewKeyEvent false

                        // The search controller gets the event first. layoutInfo only sees it when
                        // search returns false, and a true result from either one consumes the
                        // event.
                        searchController.handleKeyEvent(event) || overlayState.layoutInfo.onKeyEvent(event)
                    },
                readOnly = overlayState.isEnabled,
                inputTransformation = synced.inputTransformation,
                textStyle = highlightStyle,
                cursorBrush = SolidColor(
                    value = if (overlayState.isEnabled) Color.Transparent
                    else EditorColors.cursorColor,
                ),
                onTextLayout = remember(editorState) {
                    {
                        // textOffsetAt reads that layout, so until the first layout pass, pointer
                        // lookups return null.
                        editorState.layoutResult.value = it()
                    }
                },
                outputTransformation = outputTransformation,
            )
        }
    }
}

/**
 * Acts on release rather than press. A primary-button release with Ctrl or Meta shows a tooltip,
 * and a release without them clears any open tooltip.
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.valueTooltipOnPress(editorState: EditorState2, overlayState: EditorOverlayState, density: Density, scrollState: ScrollState): Modifier =
    onPointerEvent(PointerEventType.Release) {
        if (overlayState.isEnabled) return@onPointerEvent

        // Only handle primary button press (left click)
        if (it.button != PointerButton.Primary) return@onPointerEvent

        // Check keyboard modifiers directly from the event
        val modifiers = it.keyboardModifiers
        // A plain left click dismisses the tooltip. This is the only path in this handler that
        // clears it without building a new one.
        if (!modifiers.isMetaPressed && !modifiers.isCtrlPressed) {
            editorState.valueTooltip.value = null
            return@onPointerEvent
        }

        val tooltipState = editorState.valueTooltip
        // A null result leaves the state as buildValueTooltip left it. It clears the state itself
        // when no profile reference is found, but keeps the old tooltip when no offset could be
        // resolved.
        val tooltip = buildValueTooltip(it, editorState, overlayState, density, scrollState) ?: return@onPointerEvent
        tooltipState.value = tooltip
    }

/**
 * Resolves the clicked text offset, looks for a profile reference there, and builds a tooltip
 * anchored 16.dp below the pointer. Returns null when no event position, no layout or no reference
 * is available.
 */
private fun buildValueTooltip(event: PointerEvent, editorState: EditorState2, overlayState: EditorOverlayState, density: Density, scrollState: ScrollState): ValueTooltip? {
    val settings = overlayState.settings
    val change = event.changes.firstOrNull() ?: return null
    val position = change.position
    val fullText = editorState.textFieldValue.value.text
    // Null until the field has been laid out, in which case nothing changes.
    val offset = textOffsetAt(position, editorState, overlayState) ?: return null
    val anchor = anchorOffset(position, editorState, density, scrollState)
    val profileRef = parseProfileRef(fullText, offset)
    // When the click is not on a profile reference, the tooltip is cleared and the offset and
    // anchor are passed to overlayState.onOffsetChanged instead.
    if (profileRef == null) {
        editorState.valueTooltip.value = null
        overlayState.onOffsetChanged(offset, anchor)
        return null
    }

    // The importedName argument is the text of the line that contains the start of the reference
    // span.
    val tooltipInfo = TooltipBuilder.buildTooltip(
        span = profileRef,
        profiles = settings.items,
        activeProfile = settings.active,
        scroll = settings.layout,
        importedName = currentLine(
            fullText,
            profileRef.range.first,
        ),
    )
    return ValueTooltip(
        label = tooltipInfo.label,
        value = tooltipInfo.value,
        hint = tooltipInfo.hint,
        anchor = anchor,
        translations = tooltipInfo.translations,
    )
}

/**
 * Tracks which diagnostic segment lies under the pointer as a pair of segment and anchor. The pair
 * is cleared when the pointer leaves the field or is over no segment.
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.segmentHover(editorState: EditorState2, overlayState: EditorOverlayState, density: Density, scrollState: ScrollState): Modifier =
    onPointerEvent(PointerEventType.Move) {
        val change = it.changes.firstOrNull() ?: return@onPointerEvent
        val position = change.position
        val offset = textOffsetAt(position, editorState, overlayState)

        // The first diagnostic whose range contains the offset wins, so with overlapping ranges
        // the one earlier in the list is reported.
        val segment = if (offset != null) {
            editorState.diagnostics.value.firstOrNull { seg ->
                offset in seg.range
            }
        } else {
            null
        }

        val current = editorState.hoveredSegment.value

        // Keeping the current pair when the segment is unchanged leaves the anchor where the
        // pointer first entered the segment, so the popup does not follow small moves.
        editorState.hoveredSegment.value = when {
            // no segment → clear
            segment == null -> null

            // same segment (ignore offset changes)
            current?.first == segment -> current

            // new segment → update
            else -> segment to anchorOffset(position, editorState, density, scrollState)
        }
    }
        .onPointerEvent(PointerEventType.Exit) {
            // Leaving the field clears the hover, even though a move event would not.
            editorState.hoveredSegment.value = null
        }

// Maps a pointer position to an offset in the editor text, undoing the output transformation when blocks are folded.
private fun textOffsetAt(position: Offset, editorState: EditorState2, overlayState: EditorOverlayState): Int? {
    // The layout is stored by the field's onTextLayout, so lookups before the first layout return
    // null.
    val layoutResult = editorState.layoutResult.value ?: return null
    val offset = layoutResult.getOffsetForPosition(position)
    if (editorState.foldedPairs.value.isEmpty()) {
        return offset
    }
    // Once blocks are folded, the layout is built from transformed text, so the layout offset
    // has to be mapped back before it can index fullText or segment ranges. With no folds the
    // two offsets are the same.
    return overlayState.controller.offsetMapping(editorState.textFieldValue.value.text).transformedToOriginal(offset)
}

// Window position for a popup placed 16.dp below the pointer, corrected for both scroll states.
private fun anchorOffset(position: Offset, editorState: EditorState2, density: Density, scrollState: ScrollState): IntOffset {
    val fieldOffset = editorState.fieldOrigin.value
    // Example: origin y 300, vertical scroll 120 and pointer y 40 give 220. At a density of 2, the
    // 16.dp gap adds 32, so the anchor y is 252.
    val y = fieldOffset.y - scrollState.value + position.y.toInt()
    val yBelowPointer = y + with(density) { 16.dp.toPx() }.toInt()
    // Same correction as y, using the field's own horizontal scroll state rather than the outer
    // vertical one.
    val x = fieldOffset.x - editorState.scrollState.value + position.x.toInt()
    return IntOffset(x, yBelowPointer)
}
