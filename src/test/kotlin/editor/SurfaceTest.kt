/*
 * Checks what the editor surface draws and how clicks and typing map back to the source. Gutter
 * numbers start runs on top-level lines, stop them while running, and show progress marks taken
 * from the run state. Folding hides a block body while row clicks and typing still reach the right
 * source lines. shown reads the laid-out text through the GetTextLayoutResult semantics action, so
 * assertions see the folded, styled text rather than host.text.
 */
package editor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class SurfaceTest {
    /** What the field shows: the folded text, with the editor's styles. */
    private fun ComposeUiTest.shown(): AnnotatedString {
        val results = mutableListOf<TextLayoutResult>()
        field().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(results)
        return results.first().layoutInput.text
    }

    /**
     * Bracket marks are the spans with a background; their start offsets are returned in order.
     */
    private fun ComposeUiTest.marked(): List<Int> =
        shown().spanStyles.filter { it.item.background != Color.Unspecified }.map { it.start }.sorted()

    @Test
    fun gutterRunsAndStopsTopLevelStepsAndShowsProgress() = editorTest(
        "tap(\"a\")\nretry {\n    tap(\"b\")\n}\ntap(\"c\")\n",
    ) { host ->
        onNodeWithText("5").performClick()
        assertEquals(listOf(4), host.runs)
        onNodeWithText("3").performClick() // inner line: no run button
        assertEquals(listOf(4), host.runs)
        host.runState.value = host.runState.value.copy(
            executedCommandLines = listOf(0, 1, 4), completedSteps = 1, isRunning = true, showProgress = true,
        )
        settle()
        onNodeWithText("\u2713", useUnmergedTree = true).assertExists()
        onNodeWithText("1").assertDoesNotExist()
        onNodeWithText("5").performClick()
        assertEquals(listOf(4), host.stops)
        // A failed run shows a cross mark.
        host.runState.value = host.runState.value.copy(isRunning = false, runFailed = true)
        settle()
        onNodeWithText("\u2715", useUnmergedTree = true).assertExists()
    }

    @Test
    fun foldHidesTheBlockBodyAndMapsRowsAndCaretThroughIt() = editorTest(
        "retry {\n    tap(\"b\")\n}\nlaunchApp(\n    \"com.shop\"\n)\n",
    ) { host ->
        assertEquals(2, onAllNodesWithText("\u25be").fetchSemanticsNodes().size)
        onAllNodesWithText("\u25be").onFirst().performClick()
        settle()
        assertEquals("retry { ... }\nlaunchApp(\n    \"com.shop\"\n)\n", shown().text)
        // With the retry body folded, row 2 is source line index 3, so the run gets 3.
        onNodeWithText("2").performClick() // the second row shown is source line 4
        assertEquals(listOf(3), host.runs)
        caret(host.text.value.length)
        field().performTextInput("x")
        settle()
        // Typing at the end while folded edits the full source, so host.text keeps the hidden
        // body.
        assertEquals("retry {\n    tap(\"b\")\n}\nlaunchApp(\n    \"com.shop\"\n)\nx", host.text.value)
        onNodeWithText("\u25b8").performClick()
        settle()
        assertEquals(host.text.value, shown().text)
    }

    @Test
    fun bracketBesideTheCaretAndItsMatchAreMarkedButNotInStringsOrComments() = editorTest(
        "tap(text(\"(a\"))\n// (x)\n",
    ) { host ->
        caret(4)
        // Caret 4 sits just after the `(` of tap at 3, whose match is the last `)` at 14; caret
        // 15, just after that `)`, marks the same pair.
        assertEquals(listOf(3, 14), marked())
        caret(15)
        assertEquals(listOf(3, 14), marked())
        caret(11) // after the `(` inside the string
        assertEquals(emptyList<Int>(), marked())
        caret(20) // after the `(` of the comment
        assertEquals(emptyList<Int>(), marked())
    }
}
