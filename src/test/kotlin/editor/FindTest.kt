/*
 * Tests the find-and-replace bar and the go-to-line bar through the editor's keyboard shortcuts.
 * Text goes into the bar fields, and the state is read back from the match counter and the caret
 * status. Each step is followed by settle, so counts and text are checked only after the editor
 * has updated.
 */
package editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.withKeyDown
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class FindTest {
    /**
     * Picks the index-th text field inside the bar with that tag. In editor.find, 0 is the search
     * field and 1 the replace field.
     */
    private fun ComposeUiTest.barField(bar: String, index: Int = 0) =
        onAllNodes(hasSetTextAction() and hasAnyAncestor(hasTestTag(bar)))[index]

    @Test
    fun findCountsMatchesStepsThemAndReplacesAll() = editorTest("tap(\"Tap\")\ntype(\"x\")\ntap(\"OK\")\n") { host ->
        caret(0)
        // Ctrl+R opens the find bar together with its replace field.
        keys(Key.R, CTRL)
        val find = barField("editor.find")
        find.performTextInput("tap")
        settle()
        // Without match case, tap matches tap, Tap and the second tap: three.
        onNodeWithText("1 / 3").assertExists()
        onNodeWithContentDescription("Match case").performClick()
        settle()
        // Match case drops Tap.
        onNodeWithText("1 / 2").assertExists()
        // Enter in the search field steps forward to the next match, and Shift+Enter steps back.
        find.requestFocus().performKeyInput { pressKey(Key.Enter) }
        settle()
        onNodeWithText("2 / 2").assertExists()
        find.performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Enter) } }
        settle()
        onNodeWithText("1 / 2").assertExists()
        barField("editor.find", 1).performTextInput("press")
        // All replaces every current match; with match case on, Tap is left as it is.
        onNodeWithText("All").performClick()
        settle()
        assertEquals("press(\"Tap\")\ntype(\"x\")\npress(\"OK\")\n", host.text.value)
        find.requestFocus().performKeyInput { pressKey(Key.Escape) }
        settle()
        onNodeWithTag("editor.find").assertDoesNotExist()
    }

    @Test
    fun goToLineMovesTheCaretAndEscapeCloses() = editorTest("tap(\"a\")\ntap(\"b\")\ntap(\"c\")\n") {
        caret(0)
        // Ctrl+L opens the go-to-line bar.
        keys(Key.L, CTRL)
        barField("editor.goToLine").performTextInput("3")
        barField("editor.goToLine").performKeyInput { pressKey(Key.Enter) }
        settle()
        // Enter moves the caret to column 1 of the typed line and closes the bar.
        onNodeWithText("Ln 3, Col 1").assertExists()
        onNodeWithTag("editor.goToLine").assertDoesNotExist()
        keys(Key.L, CTRL)
        barField("editor.goToLine").performTextInput("1")
        barField("editor.goToLine").performKeyInput { pressKey(Key.Escape) }
        settle()
        onNodeWithTag("editor.goToLine").assertDoesNotExist()
        onNodeWithText("Ln 3, Col 1").assertExists()
    }
}
