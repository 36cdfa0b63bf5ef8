/*
 * Tests navigation across units. Go to declaration either moves the caret or reports a unit and
 * line to the host, find usages lists calls from every unit and opens one, rename checks the new
 * name and rewrites every unit, and Ctrl+click on a reference shows its value. The other units
 * come in through editorTest, whose project builds function docs from each unit's fun
 * declarations, so declarations in auth.flow can be found from main.flow.
 */
package editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class NavigationTest {
    private val auth = EditorUnit("auth.flow", "Sign in", "fun login(user: String, password: String) {\n    tap(\"Sign in\")\n}\n")
    /**
     * Calls login from a third unit, so usages and rename have to reach across units.
     */
    private val other = EditorUnit("other.flow", "Other", "tap(\"x\")\nlogin(\"c\", \"d\")\n")

    @Test
    fun goToDeclarationMovesTheCaretOrAsksTheHost() =
        editorTest("fun greet() {\n    tap(\"Hi\")\n}\ngreet()\nlogin(\"a\", \"b\")\n", auth) { host ->
            val text = host.text.value
            caret(text.indexOf("login") + 2)
            keys(Key.B, CTRL)
            assertEquals(listOf("auth.flow" to 1), host.navigations)
            ctrlClick(text.indexOf("greet()\nlogin") + 2)
            onNodeWithText("Ln 1, Col 1").assertExists()
            assertEquals(1, host.navigations.size)
        }

    @Test
    fun findUsagesListsCallsOfEveryUnitAndOpensOne() = editorTest("login(\"a\", \"b\")\n", auth, other) { host ->
        caret(2)
        // Alt+F7 lists calls from every unit, and the unit name Other marks the call in
        // other.flow.
        keys(Key.F7, ALT)
        onNodeWithText("login(\"a\", \"b\")", useUnmergedTree = true).assertExists()
        onNodeWithText("login(\"c\", \"d\")", useUnmergedTree = true).assertExists()
        onNodeWithText("Other", useUnmergedTree = true).assertExists()
        onNodeWithTag("editor.usages").requestFocus().performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        settle()
        assertEquals(listOf("other.flow" to 2), host.navigations)
        onNodeWithTag("editor.usages").assertDoesNotExist()
        keys(Key.F7, ALT)
        onNodeWithTag("editor.usages").requestFocus().performKeyInput { pressKey(Key.Escape) }
        settle()
        onNodeWithTag("editor.usages").assertDoesNotExist()
    }

    @Test
    fun renameChecksTheNameThenRewritesEveryUnit() = editorTest("login(\"a\", \"b\")\n", auth, other) { host ->
        caret(2)
        keys(Key.F6, SHIFT)
        val name = onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("editor.rename")))
        // 1x starts with a digit, so the rename is refused with a message and nothing is
        // rewritten.
        name.performTextReplacement("1x")
        name.performKeyInput { pressKey(Key.Enter) }
        settle()
        onNodeWithText("\"1x\" is not a valid function name.", useUnmergedTree = true).assertExists()
        name.performTextReplacement("signIn")
        name.performKeyInput { pressKey(Key.Enter) }
        settle()
        // The rename rewrites the call here, the declaration in auth.flow and the call in
        // other.flow; units keeps editorTest's order.
        assertEquals("signIn(\"a\", \"b\")\n", host.text.value)
        assertEquals("fun signIn(user: String, password: String) {\n    tap(\"Sign in\")\n}\n", host.units[1].source)
        assertEquals("tap(\"x\")\nsignIn(\"c\", \"d\")\n", host.units[2].source)
    }

    @Test
    fun ctrlClickOnAReferenceShowsItsValueAndTranslations() =
        editorTest("type(@user)\nassertThat(visible(text(@shop.thanks)))\n") { host ->
            val text = host.text.value
            // Ctrl+click on a profile reference shows its value in the active profile and that
            // profile's name.
            ctrlClick(text.indexOf("@user") + 2)
            onNodeWithText("anna@shop.com", useUnmergedTree = true).assertExists()
            onNodeWithText("prod", substring = true, useUnmergedTree = true).assertExists()
            // Escape hides the popup.
            keys(Key.Escape)
            onNodeWithText("anna@shop.com", useUnmergedTree = true).assertDoesNotExist()
            // A translation reference shows its text in each language of the app.
            ctrlClick(text.indexOf("@shop") + 3)
            onNodeWithText("Thank you!", substring = true, useUnmergedTree = true).assertExists()
            onNodeWithText("Danke!", substring = true, useUnmergedTree = true).assertExists()
        }
}
