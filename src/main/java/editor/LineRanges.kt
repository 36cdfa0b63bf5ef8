/*
 * Works out which editor lines a fold hides and where the remaining lines sit.
 * rememberSelectionSnapshot matches block spans from the tokens, drops folded pairs that no longer
 * match a span, keeps the outermost folded spans and returns the lines below their first lines.
 * rememberLineLayout removes those lines and maps step lines to their shown positions.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Line-based grouping and collapse logic.
 */


@Composable
fun rememberLineLayout(
    text: String,
    tokens: List<Token>,
    highlight: EditorHighlightState,
    lineCount: Int,
    wrapLines: Boolean
): EditorLayoutSnapshot {

    val lineTexts = remember(text) {
        text.lines()
    }

    val topLevelSteps = remember(tokens) {
        BlockAnalyzer.topLevelStepIndices(tokens)
    }

    val lineIds = remember(text, lineCount, wrapLines) {
        collectIndices(text, lineCount)
    }

    // Keeps, sorted, the indices that are at or past lineCount or present in lineIds: source
    // {1,5,9}, lineCount 6 and lineIds {1} give [1,9].
    var finalStepLines = remember(topLevelSteps, lineCount, lineIds) {
        sortedIndicesBelow(topLevelSteps, lineCount, lineIds)
    }

    val selectedLineIds = highlight.selectedIds

    val editorLineIds = remember(lineTexts, selectedLineIds) {
        lineTexts.indices.filter {
            it !in highlight.selectedIds
        }
    }

    val reverseEditorLineMap = remember(editorLineIds) {
        editorLineIds
            .withIndex()
            .associate { it.value to it.index }
    }

    val topLevelEditLines = remember(
        topLevelSteps,
        reverseEditorLineMap
    ) {
        // Hidden step lines have no entry and are dropped.
        topLevelSteps
            .mapNotNull { reverseEditorLineMap[it] }
            .toSet()
    }

    val reverseLines = remember(
        finalStepLines,
        reverseEditorLineMap
    ) {
        finalStepLines
            .mapNotNull { reverseEditorLineMap[it] }
            .sorted()
    }

    val maxEditLine = remember(topLevelEditLines) {
        // -1 when no step line is shown.
        topLevelEditLines.maxOrNull() ?: -1
    }

    return EditorLayoutSnapshot(
        labels = lineTexts,
        lineIndices = editorLineIds,
        indexMap = reverseEditorLineMap,
        visibleSet = topLevelEditLines,
        offsets = reverseLines,
        version = maxEditLine
    )

}


// ================= SPAN PRUNING =================

private fun pruneSpans(
    spans: List<LineSpan>,
    selection: Set<Pair<Int, Int>>
): List<LineSpan> {

    // 1️⃣ only selected blocks
    val selected = spans.filter { span ->
        selection.contains(span.startLine to span.endLine)
    }

    // 2️⃣ sort by start asc
    val sorted = selected.sortedBy { it.start }

    val result = mutableListOf<LineSpan>()

    // 3️⃣ drop spans nested in an already kept one
    for (span in sorted) {

        // Containment is checked on start and end, so spans 0-10, 2-5 and 8-12 in that order keep
        // 0-10 and 8-12.
        val isNested = result.any { parent ->
            span.start >= parent.start &&
                    span.end <= parent.end
        }

        if (!isNested) {
            result.add(span)
        }
    }

    return result
}

fun collectIndices(
    text: String,
    lineCount: Int,
): Set<Int> {
    // A zero or negative lineCount yields an empty set without calling LineIndexer.
    return if (lineCount > 0) {
        LineIndexer.entries(text, lineCount)
            .mapTo(HashSet()) { it.index }
    } else emptySet()
}

fun sortedIndicesBelow(
    source: Set<Int>,
    lineCount: Int,
    excluded: Set<Int>
): List<Int> {

    if (lineCount < 0) return emptyList()

    return source
        .filterNot { it < lineCount && it !in excluded }
        .sorted()
}

// ================= SELECTION ACCESS =================

private fun MutableState<Set<Pair<Int, Int>>>.readSelection() =
    this.value

private fun MutableState<Set<Pair<Int, Int>>>.writeSelection(v: Set<Pair<Int, Int>>) {
    this.value = v
}

@Composable
fun rememberSelectionSnapshot(
    tokens: List<Token>,
    editorState: EditorState2
): EditorHighlightState {

    val spans = remember(tokens) {
        BlockAnalyzer.matchedRanges(tokens)
    }

    val state = editorState.foldedPairs

    // auto purge stale selections
    LaunchedEffect(spans) {

        // Runs again whenever spans change. Folded pairs that match no current span's startLine
        // and endLine are removed, and the state is written only when at least one pair is stale.
        val valid = spans
            .map { it.startLine to it.endLine }
            .toSet()

        val current = state.readSelection()

        if (current.any { it !in valid }) {
            state.writeSelection(current.intersect(valid))
        }
    }

    // Reading the state during composition makes this composable recompose when the fold set
    // changes.
    val selectedIds =
        state.readSelection()

    val prunedSpans =
        remember(spans, selectedIds) {
            pruneSpans(spans, state.readSelection())
        }

    val ids =
        remember(prunedSpans) {
            // A fold hides the lines after its first line through its last, so startLine 3 and
            // endLine 6 hide 4, 5 and 6.
            prunedSpans.flatMap {
                ((it.startLine + 1)..it.endLine).toList()
            }.toSet()
        }

    return EditorHighlightState(
        primaryItems = spans,
        secondaryItems = prunedSpans,
        selectedIds = ids
    )
}
