package editor

import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.style.TextDecoration

/** Shown in place of a folded body, between the opening and the closing bracket. */
private const val FOLD_GAP = " ... "

/**
 * What the editor field shows of its text: each line coloured, diagnostics underlined in their
 * severity colour, find matches and the matched brackets marked, and the body of each folded span
 * replaced by [FOLD_GAP].
 */
class EditorTextStore(
    private val colors: CodeSyntaxColors,
    private val highlightLine: (String) -> AnnotatedString,
    private val diagnostics: List<Diagnostic>,
    private val matchRanges: List<IntRange>,
    private val currentMatchIndex: Int,
    private val bracketRanges: List<IntRange>,
    private val foldedSpans: List<LineSpan>,
    private val highlightMatches: Boolean,
) : OutputTransformation {
    /** The lines highlighted by the last pass, so an edit only highlights the lines it changed. */
    private var highlighted = HashMap<String, AnnotatedString>()

    override fun TextFieldBuffer.transformOutput() {
        // Folds, the mapper and the styles are all worked out on this snapshot in source offsets,
        // before replace below rewrites the buffer.
        val text = asCharSequence().toString()
        val folds = foldsIn(text)
        val mapper = mapperFor(text, folds)
        val styles = stylesFor(text)
        // From the last fold back, so the offsets of the earlier ones still hold.
        for (span in folds.asReversed()) replace(span.start + 1, span.end, FOLD_GAP)
        // Styles go on after the folds are replaced, so their source offsets pass through the
        // mapper. A range that maps to no width is skipped.
        for (range in styles) {
            val start = mapper.toDisplayOffset(range.start)
            val end = mapper.toDisplayOffset(range.end)
            if (end > start) addStyle(range.style, start, end)
        }
        val gapStyle = SpanStyle(color = colors.comment)
        for (span in folds) {
            // The gap begins just after the opening bracket, so its display start is the mapped
            // span.start + 1.
            val start = mapper.toDisplayOffset(span.start + 1)
            addStyle(gapStyle, start, start + FOLD_GAP.length)
        }
    }

    /** Maps offsets between [text] and what the field shows of it. */
    fun offsetMapping(text: String): OffsetMapping {
        val mapper = mapperFor(text, foldsIn(text))
        return object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int = mapper.toDisplayOffset(offset)
            override fun transformedToOriginal(offset: Int): Int = mapper.toSourceOffset(offset)
        }
    }

    /**
     * The folded spans that still fit [text]: in order, apart, and on a bracket pair. Spans a
     * moment older than the text (the text field runs ahead of the fold state) are left out.
     */
    private fun foldsIn(text: String): List<LineSpan> {
        // Starting at -1 lets the first span begin at offset 0. A span kept only if it starts
        // after the previous kept end drops nested and overlapping spans.
        var lastEnd = -1
        return foldedSpans.filter { span ->
            val fits = span.start > lastEnd && span.end < text.length &&
                span.start < span.end &&
                text[span.start] in "([{" && text[span.end] in ")]}"
            if (fits) lastEnd = span.end
            fits
        }
    }

    private fun mapperFor(text: String, folds: List<LineSpan>): OffsetMapper {
        // Each fold removes its body (end - start - 1) and adds the gap. With brackets at 10 and
        // 30, a 19-char body becomes 5, removing 14. With brackets at 10 and 12, removed is -4 and
        // the display grows.
        val removed = folds.sumOf { (it.end - it.start - 1) - FOLD_GAP.length }
        return OffsetMapper(folds, FOLD_GAP.length, displayLength = text.length - removed, sourceLength = text.length)
    }

    /** Styles in text offsets, end exclusive; later ones win where they overlap. */
    private fun stylesFor(text: String): List<StyledRange> {
        val out = ArrayList<StyledRange>()
        // This pass's map holds only the lines of the current text, so lines the edit removed drop
        // out of the cache. Repeated lines are highlighted once.
        val next = HashMap<String, AnnotatedString>()
        var lineStart = 0
        for (line in text.split('\n')) {
            val annotated = next.getOrPut(line) { highlighted[line] ?: highlightLine(line) }
            for (s in annotated.spanStyles) out.add(StyledRange(lineStart + s.start, lineStart + s.end, s.item))
            // The + 1 accounts for the '\n' that split removed.
            lineStart += line.length + 1
        }
        highlighted = next
        for (d in diagnostics) {
            val color = when (d.severity) {
                DiagnosticSeverity.Error -> colors.error
                DiagnosticSeverity.Warning -> colors.warning
                DiagnosticSeverity.Info -> colors.info
            }
            // IntRange.last is inclusive, so + 1 gives the exclusive end that StyledRange uses.
            out.add(StyledRange(d.range.first, d.range.last + 1, SpanStyle(color = color, textDecoration = TextDecoration.Underline)))
        }
        if (highlightMatches) {
            matchRanges.forEachIndexed { i, r ->
                val bg = if (i == currentMatchIndex) colors.findCurrent else colors.findMatch
                out.add(StyledRange(r.first, r.last + 1, SpanStyle(background = bg)))
            }
        }
        for (r in bracketRanges) out.add(StyledRange(r.first, r.last + 1, SpanStyle(background = colors.bracketMatch)))
        // Drops ranges from any source that fall outside the current text, and empty ones, so
        // addStyle only gets offsets that exist.
        return out.filter { it.start >= 0 && it.end <= text.length && it.end > it.start }
    }
}
