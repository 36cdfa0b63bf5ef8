/*
 * Exercises completion, parameter info and quick docs by typing into a composed CodeEditor and
 * pressing keys. Each test then checks the popups through semantics, and the text and selection
 * the host ends up with. Popup texts are searched in the unmerged semantics tree, so each item's
 * own text node can be matched.
 */
package editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

/** Completion, parameter info and quick docs, driven through [CodeEditor] (jobs 10-12). */
@OptIn(ExperimentalTestApi::class)
class CompletionTest {
    private val popup = "editor.completion"

    @Test
    fun typedPrefixOffersRankedItemsAndInsertsTheChosenOneWithTheCaretPlaced() = editorTest("") { host ->
        field().performTextInput("ta")
        settle()
        // The typed step is diagnosed and completed (CodeEditor joins both).
        onNode(hasText("unknown command `ta`"), useUnmergedTree = true).assertExists()
        onNodeWithTag(popup, useUnmergedTree = true).assertExists()
        onNode(hasText("Tap an element or a point on screen"), useUnmergedTree = true).assertExists()
        // Down then Up returns to the first item, so Enter takes the top-ranked `tap`.
        keys(Key.DirectionDown)
        keys(Key.DirectionUp)
        keys(Key.Enter)
        assertEquals("tap(\"\")", host.text.value)
        // `tap("` is 5 characters, so the caret lands between the inserted quotes.
        assertEquals(5, selection().start)
        // Inside the string the screen texts are offered; a click inserts one.
        field().performTextInput("Si")
        settle()
        // Clicking an item works like Enter and replaces the typed `Si` inside the quotes.
        onNode(hasText("Sign in"), useUnmergedTree = true).performClick()
        settle()
        assertEquals("tap(\"Sign in\")", host.text.value)
    }

    @Test
    fun ctrlSpaceInACallOffersTheSelectorsAndEscapeClosesThem() = editorTest("tap()") { host ->
        caret(4)
        keys(Key.Spacebar, CTRL)
        // The window also types the chord's space; it is not text.
        typedChar(' ', ctrl = true)
        assertEquals("tap()", host.text.value)
        onNode(hasText("testTag"), useUnmergedTree = true).assertExists()
        keys(Key.Escape)
        onNodeWithTag(popup, useUnmergedTree = true).assertDoesNotExist()
        // Tab takes the first item, `text("")`, with the caret between its quotes.
        keys(Key.Spacebar, CTRL)
        keys(Key.Tab)
        assertEquals("tap(text(\"\"))", host.text.value)
        // `tap(text("` is 10 characters, so offset 10 is between the new quotes.
        assertEquals(10, selection().start)
    }

    @Test
    fun parameterInfoMarksTheActiveParameter() = editorTest("scrollTo(\"Promo\", direction = )") { host ->
        caret(host.text.value.length - 1)
        keys(Key.P, CTRL)
        val label = onNode(hasText("scrollTo(element: Element, ", substring = true), useUnmergedTree = true)
            .fetchSemanticsNode().config[SemanticsProperties.Text].first()
        // Exactly one span is styled in the label, and it marks the active parameter.
        val marked = label.spanStyles.single()
        assertEquals("direction: down | up = down", label.text.substring(marked.start, marked.end))
    }

    @Test
    fun f1AndCtrlQShowDocsForCommandOptionAndFunction() = editorTest(
        "tap(\"OK\", repeat = 2)\nlogin(\"a\")\n",
        EditorUnit("auth.flow", "Sign in", "fun login(user: String) {\n    tap(\"OK\")\n}\n"),
    ) { host ->
        caret(1)
        keys(Key.F1)
        onNode(hasText("Tap an element or a point on screen"), useUnmergedTree = true).assertExists()
        caret(host.text.value.indexOf("repeat") + 2)
        // Ctrl+Q shows the same documentation popup as F1, here for the `repeat` option.
        keys(Key.Q, CTRL)
        onNode(hasText("How many taps", substring = true), useUnmergedTree = true).assertExists()
        caret(host.text.value.indexOf("login") + 2)
        keys(Key.F1)
        // A call to a project function is documented by naming the unit that defines it.
        onNode(hasText("Function in auth.flow", substring = true), useUnmergedTree = true).assertExists()
    }
}
