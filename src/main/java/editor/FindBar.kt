/*
 * Draws the editor's find/replace strip and a go-to-line prompt in Compose, holding no search
 * state of its own. Query text, option flags, match counts and the current index all come in as
 * parameters, and every edit or action goes back out through a callback. FindBar and
 * SelectionStatus build their text inputs from the private CommandsTextField, which turns Enter,
 * Shift+Enter, Escape and an optional Ctrl/Cmd+Alt+Enter into callback calls before the field sees
 * those keys. The smaller private helpers draw toggle pills, icon buttons and text buttons that
 * share a 22 dp height, a 4 dp rounded border and the EditorColors palette. Both panels request
 * keyboard focus once, when they first enter composition.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.lineNumberInputTransformation
import ge.devtool.app.ui.chrome.rememberSyncedTextFieldState
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId

/**
 * In-document Find/Replace bar: one strip with a find row
 * (case / whole-word / regex toggles, match count, prev / next / close) and an optional replace row
 * (replace / replace-all). Stateless — every option change / selection / replacement routes straight
 * back to the caller through a callback.
 * Enter = next, Shift+Enter = previous, Esc = close.
 */
@Composable
fun FindBar(
    query: String,
    replacement: String,
    matchCount: Int,
    currentMatch: Int,
    options: FindOptions,
    showReplace: Boolean,
    onQueryChange: (String) -> Unit,
    onReplacementChange: (String) -> Unit,
    onOptionsChange: (FindOptions) -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit,
    onReplace: () -> Unit,
    onReplaceAll: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the find field gets this requester; the replace field is passed null, so opening the
    // replace row does not move focus away from the query.
    val findFocus = remember { FocusRequester() }
    // Keyed on Unit, the effect runs once when the bar enters composition, not on each
    // recomposition. The caret lands in the find field as soon as the bar appears, and later
    // typing is not interrupted.
    LaunchedEffect(Unit) { findFocus.requestFocus() }

    Column(
        modifier
            .uiId("editor.find")
            .fillMaxWidth()
            .background(EditorColors.popupBg)
            .border(1.dp, EditorColors.gutterLine)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // --- Find row: query field, toggles, count, nav, close ---
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Enter in the find field steps forward and Shift+Enter steps back, matching the arrow
            // buttons further along the row.
            val handleFindKey = { shift: Boolean -> if (shift) onPrev() else onNext() }
            CommandsTextField(query, "Find", findFocus, onValueChange = onQueryChange, onEnter = handleFindKey, onEscape = onClose, modifier = Modifier.weight(1f))
            // Each toggle copies the current options with one flag inverted, so the other two
            // flags keep their values and the caller receives a complete FindOptions value.
            OptionToggle("Aa", options.matchCase, "Match case") { onOptionsChange(options.copy(matchCase = !options.matchCase)) }
            OptionToggle("W", options.wholeWord, "Whole word") { onOptionsChange(options.copy(wholeWord = !options.wholeWord)) }
            OptionToggle(".*", options.regex, "Regex") { onOptionsChange(options.copy(regex = !options.regex)) }
            // “3 / 12” style position, or “no results” when the query matches nothing, or blank when empty.
            val count = when {
                // An empty query shows nothing, even when matchCount is nonzero. currentMatch is
                // zero-based: currentMatch 2 with matchCount 12 renders "3 / 12".
                query.isEmpty() -> ""
                matchCount == 0 -> "no results"
                else -> "${currentMatch + 1} / $matchCount"
            }
            // The fixed 72 dp width keeps the buttons to its right from shifting as the label
            // changes between "1 / 9", "no results" and blank.
            Text(count, color = EditorColors.mutedFg, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(72.dp))
            IconButton("↑", "Previous match (Shift+Enter)", onPrev)
            IconButton("↓", "Next match (Enter)", onNext)
            IconButton("✕", "Close (Esc)", onClose)
        }

        // --- Replace row (only when open; Replace-All with Ctrl/Cmd+Alt+Enter from the replace field) ---
        if (showReplace) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Enter in the replace field replaces the current match and then advances to the
                // next one. The shift flag is not consulted, so Shift+Enter does the same.
                val handleReplaceKey = { shift: Boolean -> onReplace(); onNext() }
                // This field gets no focus requester, and onAltEnter is wired only here, so
                // Ctrl/Cmd+Alt+Enter means replace-all only while the caret is in the replacement
                // text.
                CommandsTextField(replacement, "Replace", null, onValueChange = onReplacementChange, onEnter = handleReplaceKey, onEscape = onClose, modifier = Modifier.weight(1f), onAltEnter = onReplaceAll)
                // Both buttons go inert when there are no matches. The Enter route through
                // handleReplaceKey calls onReplace without checking matchCount.
                TextAction("Replace", enabled = matchCount > 0, onClick = onReplace)
                TextAction("All", enabled = matchCount > 0, onClick = onReplaceAll)
            }
        }
    }
}

/**
 * Tiny go-to-line prompt. Type a 1-based line number, Enter jumps
 * there and closes, Esc / the ✕ close without jumping. Only numeric lines ≥ 1 dispatch [onGo]; anything else
 * (blank, non-numeric, ≤ 0) is a no-op. Stateless beyond its own field text.
 */
@Composable
fun SelectionStatus(onGo: (Int) -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // The typed digits live here rather than with the caller, and remember keeps them across
    // recompositions until the prompt leaves composition.
    val text = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }

    Row(
        modifier
            .uiId("editor.goToLine")
            .fillMaxWidth()
            .background(EditorColors.popupBg)
            .border(1.dp, EditorColors.gutterLine)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Go to line:", color = EditorColors.mutedFg, style = MaterialTheme.typography.labelSmall)
        // Remembered so that each recomposition reuses the same transformation instance; what it
        // accepts is defined by lineNumberInputTransformation.
        val lineFilter = remember { lineNumberInputTransformation() }
        // Enter parses the text and then calls onClose in every case, so the prompt closes whether
        // or not onGo ran. For example, "12" calls onGo(12) and then closes, while "0" or "" only
        // closes.
        CommandsTextField(
            text.value,
            "1",
            focus,
            onValueChange = { text.value = it },
            onEnter = {
                text.value.toIntOrNull()?.let { if (it >= 1) onGo(it) } // only a real line number dispatches
                onClose()
            },
            onEscape = onClose,
            modifier = Modifier.width(120.dp),
            transformation = lineFilter,
        )
        // Takes the same close path as Escape; no button jumps, so Enter is the only route to
        // onGo.
        IconButton("✕", "Close (Esc)", onClose)
    }
}

/** Framed single-line text field with placeholder text, focus, and Enter/Shift+Enter/Esc key routing. */
@Composable
private fun CommandsTextField(
    value: String,
    placeholder: String,
    focus: FocusRequester?,
    onValueChange: (String) -> Unit,
    onEnter: (shift: Boolean) -> Unit,
    onEscape: () -> Unit,
    modifier: Modifier = Modifier,
    onAltEnter: (() -> Unit)? = null,
    transformation: InputTransformation? = null,
) {
    // Toolbar field: tight line metrics come from tightTextStyle.
    val fieldState = rememberSyncedTextFieldState(value, onValueChange)
    // This 12 sp monospace style is used for the placeholder and, recoloured, for the field text,
    // so the two line up.
    val fieldTextStyle = tightTextStyle(12.sp, fontFamily = AppFonts.mono)
    // The frame, padding and fixed 22 dp height sit on the outer Box, so the caller's modifier (a
    // weight or a width) sizes the whole framed field.
    val fieldModifier = modifier
        .background(EditorColors.editorBg, RoundedCornerShape(4.dp))
        .border(1.dp, EditorColors.gutterLine, RoundedCornerShape(4.dp))
        .padding(horizontal = 8.dp, vertical = 4.dp)
        .height(22.dp)
    // CenterStart left-aligns and vertically centres both the placeholder and the field, which are
    // stacked in the same Box.
    Box(fieldModifier, contentAlignment = Alignment.CenterStart) {
        // The placeholder is drawn beneath the text field only while the value passed in is empty.
        if (value.isEmpty()) Text(placeholder, color = EditorColors.mutedFg, maxLines = 1, style = fieldTextStyle)
        // The text lives in fieldState from rememberSyncedTextFieldState, which is given value and
        // onValueChange. The single-line limit keeps input on one line.
        BasicTextField(
            state = fieldState, modifier = Modifier
                .fillMaxWidth()
                .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only KeyDown events get this far, so each action fires once per press and
                    // not again on release. Ctrl and Meta are treated alike, so the same chord
                    // works with Ctrl or with Cmd.
                    val mod = e.isMetaPressed || e.isCtrlPressed
                    when {
                        // This branch is checked before the plain Enter branch; otherwise
                        // Ctrl/Cmd+Alt+Enter would fall into that branch and call onEnter. When no
                        // onAltEnter is given, the check is skipped and the chord acts as plain
                        // Enter.
                        onAltEnter != null && mod && e.isAltPressed && e.key == Key.Enter -> { onAltEnter(); true }
                        // Returning true consumes the key during the preview pass, so the text
                        // field never receives Escape or Enter. Other keys return false and reach
                        // the field as usual.
                        e.key == Key.Escape -> { onEscape(); true }
                        e.key == Key.Enter -> { onEnter(e.isShiftPressed); true }
                        else -> false
                    }
                }, textStyle = fieldTextStyle.copy(color = EditorColors.defaultFg), lineLimits = TextFieldLineLimits.SingleLine, inputTransformation = transformation, cursorBrush = SolidColor(EditorColors.defaultFg)
        )
    }
}

/** A compact toggle pill — lit when [checked] (the option is on). */
@Composable
private fun OptionToggle(label: String, checked: Boolean, description: String, onClick: () -> Unit) {
    // When the option is on, the pill uses the selection-handle colour with white text; when off,
    // it matches the field background with muted text.
    val bg = if (checked) EditorColors.selHandle else EditorColors.editorBg
    val fg = if (checked) Color.White else EditorColors.mutedFg
    // The contentDescription gives screen readers the full option name, since the visible label is
    // only a short symbol such as "Aa".
    Box(
        Modifier.size(28.dp, 22.dp).background(bg, RoundedCornerShape(4.dp)).border(1.dp, EditorColors.gutterLine, RoundedCornerShape(4.dp)).clickable { onClick() }
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) { Text(label, color = fg, style = MaterialTheme.typography.labelSmall) }
}

/** A compact flat icon button (prev / next / close). */
@Composable
private fun IconButton(label: String, description: String, onClick: () -> Unit) {
    // The accessibility text drops the parenthesised shortcut hint, so "Previous match
    // (Shift+Enter)" becomes "Previous match". A description without " (" is used whole.
    Box(
        Modifier
            .size(24.dp, 22.dp)
            .background(EditorColors.editorBg, RoundedCornerShape(4.dp))
            .border(1.dp, EditorColors.gutterLine, RoundedCornerShape(4.dp))
            .clickable { onClick() }
            .semantics { contentDescription = description.substringBefore(" (") },
        contentAlignment = Alignment.Center,
    ) { Text(label, color = EditorColors.defaultFg, style = MaterialTheme.typography.labelSmall) }
}

/** A text action button (Replace / All); dimmed + inert when [enabled] is false. */
@Composable
private fun TextAction(label: String, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, clickable is not applied at all, so the box does not respond to clicks or
    // show click feedback. Only the muted label colour marks that state.
    Box(
        Modifier
            .height(22.dp)
            .background(EditorColors.editorBg, RoundedCornerShape(4.dp))
            .border(1.dp, EditorColors.gutterLine, RoundedCornerShape(4.dp))
            .then(if (enabled) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (enabled) EditorColors.defaultFg else EditorColors.mutedFg, style = MaterialTheme.typography.labelSmall) }
}
