/*
 * Drives CodeEditor through editorTest. Alt+Up grows the selection from a caret inside a string
 * literal out through each enclosing structure to the whole flow, and Alt+Down walks back down.
 * Ctrl+F12 opens the structure popup, which lists the steps; picking one closes it and moves the
 * caret to that step.
 */
package editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** Extend/shrink selection and the structure popup, driven through [CodeEditor] (jobs 17-18). */
@OptIn(ExperimentalTestApi::class)
class SelectionTest {
    private val flow = "launchApp(\"com.shop\")\nretry {\n    tap(text(\"Add to cart\"))\n    back()\n}\n"

    @Test
    fun altUpGrowsFromWordToAllAndAltDownShrinksBack() = editorTest(flow) { host ->
        caret(flow.indexOf("Add") + 1)
        val grown = mutableListOf<String>()
        // Grows until the whole flow is selected, capped at 15 presses so a selection that stops
        // growing cannot loop forever.
        while (grown.lastOrNull() != flow && grown.size < 15) {
            keys(Key.DirectionUp, ALT)
            grown += selection().let { flow.substring(it.min, it.max) }
        }
        val expected = listOf(
            "Add", "Add to cart", "\"Add to cart\"", "text(\"Add to cart\")", "tap(text(\"Add to cart\"))",
            "{\n    tap(text(\"Add to cart\"))\n    back()\n}", "retry {\n    tap(text(\"Add to cart\"))\n    back()\n}", flow,
        )
        // Other selections may appear in between; the filter checks that each expected one
        // appears, in this order.
        assertEquals(expected, grown.filter { it in expected })
        // Shrinking must pass through exactly the same selections in reverse, starting from the
        // second-to-last.
        for (i in grown.size - 2 downTo 0) {
            keys(Key.DirectionDown, ALT)
            assertEquals(grown[i], selection().let { host.text.value.substring(it.min, it.max) })
        }
    }

    @Test
    fun ctrlF12ListsTheStepsAndTheChosenOneTakesTheCaret() = editorTest(flow) {
        caret(0)
        keys(Key.F12, CTRL)
        // Limiting the match to nodes under the editor.structure tag keeps the code text itself
        // from matching.
        onNode(hasText("com.shop", substring = true) and hasAnyAncestor(hasTestTag("editor.structure")), useUnmergedTree = true).assertExists()
        onNode(hasText("back") and hasAnyAncestor(hasTestTag("editor.structure")), useUnmergedTree = true).performClick()
        settle()
        onNode(hasTestTag("editor.structure"), useUnmergedTree = true).assertDoesNotExist()
        // The caret goes to the start of the step's line.
        assertEquals(flow.lastIndexOf('\n', flow.indexOf("back")) + 1, selection().start)
    }
}
