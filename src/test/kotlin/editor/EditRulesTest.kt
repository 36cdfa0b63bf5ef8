/*
 * Tests the editing rules without a UI. Helpers build a TextFieldValue from a string where `|`
 * marks the caret, call one rule function, and write the caret back as `|`, so each expectation
 * reads as text. The tests cover auto-pairing and stepping over typed characters, Enter
 * indentation, toggling line comments, moving and deleting lines, and offset mapping across a
 * fold.
 */
package editor

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class EditRulesTest {
    /** Types [c] at the `|` of [before], as the field reports it; returns the result with its `|`. */
    private fun typed(before: String, c: Char): String {
        val at = before.indexOf('|')
        // The marker is removed before the rule sees the text, so at is both the caret offset and
        // the insert position.
        val text = before.removeRange(at, at + 1)
        val old = TextFieldValue(text, TextRange(at))
        // new is what the field reports after plain typing: c inserted and the caret one past it.
        // applyTextChange gets both states.
        val new = TextFieldValue(text.substring(0, at) + c + text.substring(at), TextRange(at + 1))
        val out = applyTextChange(old, new)
        return out.text.substring(0, out.selection.start) + "|" + out.text.substring(out.selection.start)
    }

    private fun enter(before: String): String {
        val at = before.indexOf('|')
        // resolveEnter takes the bare text and a collapsed selection and returns the new text with
        // its caret.
        val r = resolveEnter(before.removeRange(at, at + 1), at, at)
        return r.text.substring(0, r.caret) + "|" + r.text.substring(r.caret)
    }

    private fun edit(before: String, action: (TextFieldValue, (TextFieldValue) -> Unit) -> Boolean): String {
        val at = before.indexOf('|')
        var out: TextFieldValue? = null
        action(TextFieldValue(before.removeRange(at, at + 1), TextRange(at))) { out = it }
        // If the action never calls back, the input comes back unchanged, with its marker.
        return out?.let { it.text.substring(0, it.selection.start) + "|" + it.text.substring(it.selection.start) } ?: before
    }

    @Test
    fun autoPairOnlyWhereAPairMakesSense() {
        assertEquals("tap(|)", typed("tap|", '('))
        // Before a letter, no closing bracket is added.
        assertEquals("tap(|x", typed("tap|x", '('))
        // Inside a comment, no pair is added.
        assertEquals("// (|", typed("// |", '('))
        assertEquals("a\"|", typed("a|", '"'))
        // A quote typed right before a closing quote steps over it instead of inserting.
        assertEquals("tap(\"a\"|)", typed("tap(\"a|\")", '"'))
        // After a backslash the quote is inserted as an escaped character, with no step-over and
        // no new pair.
        assertEquals("tap(\"a\\\"|\")", typed("tap(\"a\\|\")", '"'))
        assertEquals("x(\"|\"a\")", typed("x(|\"a\")", '"')) // before an opening quote: no step-over
        // ) typed on a line of only indent pulls the line back from 8 to 4 spaces, the indent of
        // the line holding the open call.
        assertEquals("retry {\n    tap(\n    )|", typed("retry {\n    tap(\n        |", ')'))
        assertEquals("    }|", typed("        |", '}')) // no opener: one level back
        // Deleting inside an empty brace pair whose body is one blank indented line removes the
        // whole pair, leaving "retry ".
        assertEquals("retry ", edit("retry {\n    |\n}") { v, f -> deleteEmptyPair(v, f) }.removeSuffix("|"))
        // In a comment the quotes are no pair, so the delete rule does nothing and the input comes
        // back.
        assertEquals("// \"|\"", edit("// \"|\"") { v, f -> deleteEmptyPair(v, f) })
    }

    @Test
    fun enterIndentsByBracketsChainsAndComments() {
        assertEquals("retry {\n    |\n}", enter("retry {|"))
        assertEquals("retry {\n    |\n}", enter("retry {|\n}"))
        assertEquals("tap(\n    |", enter("tap(|"))
        // Enter before a .call chain indents the continuation one level deeper than its line.
        assertEquals("    a\n        |.b()", enter("    a|.b()"))
        // Inside a string, Enter adds no indent.
        assertEquals("tap(\"a\n|b\")", enter("tap(\"a|b\")"))
        assertEquals("// a\n|", enter("// a|"))
        // A trailing comment keeps the line's indent, but the comment is not continued.
        assertEquals("    x // c\n    |", enter("    x // c|"))
    }

    @Test
    fun lineCommandsHandleMixedLinesAndEdges() {
        val toggle = { v: TextFieldValue, f: (TextFieldValue) -> Unit -> toggleLineComment(v, f) }
        // The selection 0..12 covers all three lines. Not every nonblank line is commented, so all
        // of them get a marker at the smallest indent, two spaces. The blank line is skipped, and
        // the commented line gets a second marker.
        val mixed = TextFieldValue("  a\n\n    // b\n", TextRange(0, 12))
        var out: TextFieldValue? = null
        toggleLineComment(mixed) { out = it }
        assertEquals("  // a\n\n  //   // b\n", out!!.text)
        assertEquals("  a|\n  b", edit("  // a|\n  b", toggle))
        // A marker with no space after it is removed on its own.
        assertEquals("x|", edit("//x|", toggle))
        assertEquals("\ta|", edit("\t// a|", toggle))
        // A blank-only line is left alone, and the call returns false.
        assertFalse(toggleLineComment(TextFieldValue("  \n", TextRange(0))) {})
        // Moving the first line up or the empty last line down leaves the text as it is.
        assertEquals("a|\nb", edit("a|\nb") { v, f -> MoveLine.moveLine(v, f, up = true) })
        assertEquals("a\n|", edit("a\n|") { v, f -> MoveLine.moveLine(v, f, up = false) })
        // Here the delete removes line b together with the newline before it.
        assertEquals("a|", edit("a\nb|") { v, f -> DeleteCharacter.deleteCharacter(v, f) })
        assertNull(LineEdits.removeLineAbove("\n    a", 1, 1)) // the line above is blank
        assertNull(LineEdits.removeLineAbove("x \"\"\"\n    a\"\"\"", 6, 6)) // inside a raw string
    }

    @Test
    fun foldMapsOffsetsBothWaysAndTheGapToTheBodyStart() {
        val text = "retry {\n    tap(\"b\")\n}\nx" // shown folded as "retry { ... }\nx"
        fun mapping(fold: LineSpan) = EditorTextStore(
            LexerRulesTest().colors, { AnnotatedString(it) }, emptyList(), emptyList(), -1, emptyList(), listOf(fold), false,
        ).offsetMapping(text)
        val folded = mapping(LineSpan(6, 21, 0, 2))
        // Offsets before the fold keep their value. Any offset in the hidden body maps to 7, and x
        // moves from 23 to 14, because a 16-character span is shown as 7 characters.
        assertEquals(listOf(3, 7, 7, 14), listOf(3, 7, 12, 23).map { folded.originalToTransformed(it) })
        // Positions inside the shown dots map back to 7, right after the opening brace.
        assertEquals(listOf(3, 7, 7, 23), listOf(3, 7, 9, 14).map { folded.transformedToOriginal(it) })
        assertEquals(23, mapping(LineSpan(6, 30, 0, 2)).originalToTransformed(23)) // a stale fold is left out
    }
}
