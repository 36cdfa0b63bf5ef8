/*
 * Drives the real editor through editorTest to check diagnostics. Problems appear in the list
 * tagged editor.problems, the same message shows as a tooltip when the pointer rests on the word,
 * and a click on the problem chart moves the caret to a line. The second test opens the quick-fix
 * list with Alt+Enter, moves through it with the arrow keys, closes it with Escape and applies a
 * fix with Enter. Each keys call settles the diagnostics debounce, so the next assertion sees the
 * reparsed text.
 */
package editor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Assert.assertEquals
import org.junit.Test

/** Diagnostics and quick fixes, driven through [CodeEditor] (jobs 13-14). */
@OptIn(ExperimentalTestApi::class)
class DiagnosticsTest {
    /**
     * Matches a message only inside the problems list, so a tooltip copy of the same text is not
     * counted here.
     */
    private fun problem(message: String) = hasText(message) and hasAnyAncestor(hasTestTag("editor.problems"))

    @Test
    fun errorsAreListedShownOnHoverAndTheChartGoesToTheirLine() = editorTest(
        "tap(\"OK\")\nuse(@profile.staging)\ntype(@password)\ntpa(\"OK\")",
    ) { host ->
        onNode(problem("unknown command `tpa`"), useUnmergedTree = true).assertExists()
        onNode(problem("Imported profile \"staging\" has no key \"password\"."), useUnmergedTree = true).assertExists()

        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the field's text layout, which turns character
        // offsets into pixel boxes.
        field().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        // Offset + 1 is the second character of tpa, so the box lies inside the word rather than
        // on its edge.
        val tpa = layout.first().getBoundingBox(host.text.value.indexOf("tpa") + 1)
        // The pointer moves twice, so a move event lands over the word.
        field().performMouseInput { moveTo(tpa.topLeft); moveTo(tpa.center) }
        settle()
        // Leaving out the problems list leaves only the tooltip copy of the message.
        onNode(hasText("unknown command `tpa`") and !hasAnyAncestor(hasTestTag("editor.problems")), useUnmergedTree = true)
            .assertExists()

        // The chart spans the text area; its lowest pixel stands for the last line, whose start
        // takes the caret (a click on the text there would put it at the line's end).
        val chartBottom = onNode(hasTestTag("editor.problems"), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top - 2
        // The click goes to the root at three pixels in from its right edge, where the chart
        // column is drawn.
        onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(width - 3f, chartBottom)) }
        settle()
        // tpa opens the fourth and last line, so the start of that line is where the caret must
        // land.
        assertEquals(host.text.value.indexOf("tpa"), selection().start)
    }

    @Test
    fun altEnterOffersTheFixesAndEnterAppliesTheChosenOne() = editorTest("tpa(\"OK\")\ntapOn(\"x\")\n") { host ->
        caret(1)
        // Alt+Enter with the caret inside tpa opens the fix list for the unknown command.
        keys(Key.Enter, ALT)
        onNode(hasText("Change to `type`"), useUnmergedTree = true).assertExists()
        // Down, Down, Up only moves the highlight, and Escape then closes the list without
        // changing the text.
        keys(Key.DirectionDown)
        keys(Key.DirectionDown)
        keys(Key.DirectionUp)
        keys(Key.Escape)
        onNode(hasText("Change to `tap`"), useUnmergedTree = true).assertDoesNotExist()
        assertEquals("tpa(\"OK\")\ntapOn(\"x\")\n", host.text.value)

        keys(Key.Enter, ALT)
        // One Down reaches the same entry as Down, Down, Up did, and Enter applies it, so tpa
        // becomes type.
        keys(Key.DirectionDown)
        keys(Key.Enter)
        assertEquals("type(\"OK\")\ntapOn(\"x\")\n", host.text.value)
        // The renamed command's fix is its new name.
        caret(host.text.value.indexOf("tapOn") + 1)
        keys(Key.Enter, ALT)
        // Enter with no arrow applies the first entry, which for tapOn is its new name.
        keys(Key.Enter)
        assertEquals("type(\"OK\")\ntap(\"x\")\n", host.text.value)
        // With both lines fixed there are no problems, so the problems list is not shown at all.
        onNode(hasTestTag("editor.problems"), useUnmergedTree = true).assertDoesNotExist()
    }
}
