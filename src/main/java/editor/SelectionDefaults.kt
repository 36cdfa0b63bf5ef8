/*
 * Provides horizontal scrolling helpers for the editor. A bring-into-view spec never scrolls on
 * its own. followCursor measures the cursor from the last layout result and uses
 * computeScrollOffset to scroll the shared scroll state. A styled horizontal scrollbar is also
 * provided.
 */
package editor

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val smallPadding: Dp = 12.dp

private val largePadding: Dp = 32.dp

/**
 * Spec used to keep text field scrolling steady while the editor uses its own follow-cursor logic.
 */
internal val bringIntoViewSpec = object : BringIntoViewSpec {
    @Deprecated("Animation spec customization is no longer supported.")
    override val scrollAnimationSpec: AnimationSpec<Float>
        get() = super.scrollAnimationSpec

    // Returning zero means the text field never scrolls itself to reveal content, so scrolling is
    // left to followCursor.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        return 0F
    }
}

/**
 * Returns the scroll position that keeps [itemStart] with [itemSize] of margin on each side
 * inside a viewport of [viewport] starting at [scroll].
 */
internal fun computeScrollOffset(scroll: Int, itemStart: Int, viewport: Int, itemSize: Int): Int {
    // Example with scroll 100, viewport 300 and itemSize 32: itemStart 120 gives 88 because 88 <
    // 100, itemStart 390 gives 390+32-300=122 because 422 > 400, and itemStart 200 keeps 100.
    return when {
        itemStart - itemSize < scroll -> (itemStart - itemSize).coerceAtLeast(0)
        itemStart + itemSize > scroll + viewport -> itemStart + itemSize - viewport
        else -> scroll
    }
}

@Composable
internal fun followCursor(
    editorState: EditorState2,
    layout: EditorTextStore,
    width: Int,
) {
    val textField = editorState.textFieldValue.value
    val density = LocalDensity.current
    val latestWidth = rememberUpdatedState(width)

    // Each new key sends the scroll back to the start.
    LaunchedEffect(editorState.getKey()) {
        editorState.scrollState.scrollTo(0)
    }

    // Re-runs when the cursor end, text or zoom changes, and a newer change cancels a pass still
    // running.
    LaunchedEffect(textField.selection.end, textField.text, LocalEditorZoom.current) {
        // Suspends until the next frame, so the layout result below is read after that frame.
        withFrameNanos {}

        // With no positive viewport width, no scroll is computed.
        if (latestWidth.value <= 0) return@LaunchedEffect

        val layoutResult = editorState.layoutResult.value ?: return@LaunchedEffect
        // When pairs are folded, the raw selection end is mapped into transformed coordinates
        // before being measured against the layout.
        val selectionOffset = if (editorState.foldedPairs.value.isEmpty()) {
            textField.selection.end
        } else {
            layout.offsetMapping(textField.text).originalToTransformed(textField.selection.end)
        }
        // Clamped to the layout text length because getCursorRect rejects offsets outside the
        // text.
        val safeOffset = selectionOffset.coerceIn(0, layoutResult.layoutInput.text.length)
        val cursorRect = layoutResult.getCursorRect(safeOffset)
        val targetPadding = with(density) { smallPadding.roundToPx() }
        // When suppressed, no margin is kept around the cursor; otherwise 32 dp is kept on each
        // side.
        val extraPadding = if (editorState.isSuppressed) 0 else with(density) { largePadding.roundToPx() }

        editorState.scrollState.scrollTo(
            computeScrollOffset(
                scroll = editorState.scrollState.value,
                itemStart = cursorRect.left.toInt() + targetPadding,
                viewport = latestWidth.value,
                itemSize = extraPadding,
            )
        )
    }
}

@Composable
internal fun horizontalScrollbar(
    scrollState: ScrollState,
    startOffset: Int,
    modifier: Modifier = Modifier,
) {
    // No scrollbar is drawn when the content fits and nothing can scroll.
    if (scrollState.maxValue <= 0) return

    val adapter = rememberScrollbarAdapter(scrollState)
    val density = LocalDensity.current

    HorizontalScrollbar(
        adapter = adapter,
        modifier = modifier.fillMaxWidth().padding(start = with(density) { startOffset.toDp() }),
        reverseLayout = false,
        style = ScrollbarStyle(
            minimalHeight = 16.dp,
            thickness = 6.dp,
            shape = RoundedCornerShape(3.dp),
            hoverDurationMillis = 150,
            unhoverColor = EditorColors.scrollbarColor().copy(alpha = 0.18f),
            hoverColor = EditorColors.scrollbarColor().copy(alpha = 0.36f),
        ),
    )
}
