/*
 * Draws the editor's floating popups from the observable fields of EditorState2, so the popups
 * shown always follow that state. Each popup's dismiss callback clears or resets its own field,
 * and the next recomposition then drops that popup. In popup-only mode only the value tooltip is
 * drawn. Quick fixes, completion and the delayed hover tooltip are handled in order. An open
 * quick-fix list or completion list keeps the hover status tooltip from showing.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/**
 * The three trailing callbacks default to no-op helpers, so callers can leave out usage events,
 * rename transforms and close handling.
 */
@Composable
fun SearchBar(
    state: EditorState2,
    suggestions: SuggestionController,
    source: SignatureSource,
    popupOnly: Boolean,
    measure: EditorMeasureContext,
    onApply: (QuickFix) -> Unit,
    onSelect: (Int) -> Unit,
    onItemEvent: (UsageItem) -> Unit = ::ignoreEvent,
    transform: (String) -> String? = ::nullTransform,
    onClose: () -> Unit = ::doNothing,
) {
    state.valueTooltip.value?.let { RefValuePopup(it) { clearPending(state) } }

    // Only the reference popup is shown in this mode
    if (popupOnly) return
    showResults(state, suggestions, measure)
    showDropdown(state, onApply)

    state.docsHover.value?.let {
        ShowSchemaDocs(it, state.docsAnchor.value) { clearItem(state) }
    }

    state.rename.value?.let { RenameOverlay(it, transform, onClose) }

    state.usages.value?.let { UsagesPopup(it, onItemEvent) { clearDraft(state) } }

    if (state.structureVisible.value) {
        val text = state.textFieldValue.value.text
        // Outline items are rebuilt only when the editor text changes, not on every recomposition
        // while it is open.
        val items = remember(text) { toOutlineItems(source.entryFor(text).parsed.tokens) }
        StructurePopup(items, state.structureAnchor.value, onSelect) { hideSuggestions(state) }
    }
}

@Composable
private fun showResults(state: EditorState2, suggestions: SuggestionController, measure: EditorMeasureContext) {
    state.completionItems.value.takeIf { it.isNotEmpty() }?.let { items ->
        CompletionPopup.popup(
            items = items,
            selectedIndex = state.completionIndex.value,
            anchorOffset = state.completionAnchor.value,
            lineHeight = measure.lineHeight.toInt(),
            onItemClick = { selectItem(state, items, suggestions, it) },
            onDismiss = { dismiss(suggestions) },
        )
    }

    state.signatureHelp.value?.let {
        ShowSignaturePopup(it, state.signatureAnchor.value, measure.lineHeight.toInt(), state.fieldOrigin.value.y)
    }
}

@Composable
private fun showDropdown(state: EditorState2, onApply: (QuickFix) -> Unit) {
    val current = state.quickFixDiagnostic.value

    if (state.quickFixesVisible.value) {
        current?.takeIf { it.fixes.isNotEmpty() }?.let { segment ->
            ShowQuickFixes(
                quickFixes = segment.fixes,
                selectedIndex = state.quickFixIndex.value,
                position = state.quickFixAnchor.value,
                diagnostic = segment,
                onSelect = onApply,
                onDismiss = { resetSuggestions(state) },
            )
        }
        // This return runs whenever quick-fix mode is on, even with no diagnostic or an empty fix
        // list, so the hover tooltip stays hidden for that whole time.
        return
    }

    // An open completion list also takes priority over the hover tooltip.
    if (state.completionItems.value.isNotEmpty()) return

    val hovered = state.hoveredSegment.value ?: return
    val (status, location) = hovered
    // Keying on status resets the flag to false each time a different segment status is hovered.
    var showTooltip by remember(status) { mutableStateOf(false) }
    // The effect restarts with each new status and is cancelled if the composable leaves, so the
    // tooltip appears only after one status has stayed hovered for 400 ms.
    LaunchedEffect(status) {
        delay(400L)
        showTooltip = true
    }
    if (showTooltip) {
        ShowStatusPopup(status, location)
    }
}

/* ── Private helpers ────────────────────────────────────────────── */

private fun ignoreEvent(item: UsageItem) {}

private fun nullTransform(s: String): String? = null

private fun doNothing() {}

private fun clearPending(state: EditorState2) { state.valueTooltip.value = null }
private fun clearItem(state: EditorState2) { state.docsHover.value = null }
private fun clearDraft(state: EditorState2) { state.usages.value = null }
private fun hideSuggestions(state: EditorState2) { state.structureVisible.value = false }

/**
 * All three fields are reset together, so the next quick-fix list opens at index 0 without a stale
 * diagnostic.
 */
private fun resetSuggestions(state: EditorState2) {
    state.quickFixesVisible.value = false
    state.quickFixDiagnostic.value = null
    state.quickFixIndex.value = 0
}

private fun dismiss(suggestions: SuggestionController) = suggestions.clearSuggestions()

private fun selectItem(
    state: EditorState2,
    items: List<CompletionItem>,
    suggestions: SuggestionController,
    item: CompletionItem,
) {
    // If indexOf returns -1 because the item is absent, the index becomes 0. It is set before
    // applySuggestion runs.
    state.completionIndex.value = items.indexOf(item).coerceAtLeast(0)
    suggestions.applySuggestion()
}
