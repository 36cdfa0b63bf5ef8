/*
 * Tests the flow formatter through the editor shortcut and by direct calls to
 * FlowFormatter.format. The formatter reindents, tidies blank lines and spacing, keeps CRLF
 * endings and the caret position, and hands back the text unchanged with a message when it
 * refuses.
 */
package editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class FormatTest {
    @Test
    fun formatReindentsAndRefusesAFlowWithErrors() = editorTest("retry {\ntap(\"a\")\n      }\n") { host ->
        caret(0)
        // Ctrl+Alt+L reindents the body to four spaces and brings the closing brace back to column
        // 0.
        keys(Key.L, CTRL + ALT)
        assertEquals("retry {\n    tap(\"a\")\n}\n", host.text.value)
        caret(host.text.value.indexOf(")\n}") + 1)
        // Backspace removes the ) and Tab adds four spaces, leaving the call unclosed.
        keys(Key.Backspace)
        keys(Key.Tab)
        val broken = "retry {\n    tap(\"a\"    \n}\n"
        assertEquals(broken, host.text.value)
        // The shortcut is sent both as a key press and as the typed character the window adds, and
        // neither changes the broken text.
        keys(Key.F, ALT + SHIFT)
        typedChar('F', alt = true, shift = true)
        assertEquals(broken, host.text.value)
        onNodeWithText("Not formatted: fix the flow's errors first").assertExists()
    }

    private fun format(text: String, caret: Int = 0) = FlowFormatter.format(text, caret, EditorSettings.default())

    @Test
    fun formatterRefusesToChangeMeaningButLeavesAnUnchangedFlowAlone() {
        val rawString = "retry {\ntype(\"\"\"a\n  b\"\"\")\n}\n"
        // A multi-line raw string would change its content if reindented, so the text comes back
        // unchanged with a message.
        assertEquals(FormatResult(rawString, 0, "Not formatted: it would change how the flow runs"), format(rawString))
        val brokenButTidy = "tap(\"a\"\n"
        // Text with errors that needs no change comes back with its caret and no message.
        assertEquals(FormatResult(brokenButTidy, 3), format(brokenButTidy, 3))
    }

    @Test
    fun formatterTidiesBlanksElseSeamsCommentsAndKeepsCrlfAndTheCaret() {
        val text = "\n\nif (a) {\r\n// why\r\ntap(\"x\")\r\n}   else   {\r\n\r\n\r\n\r\n  tap(\"y\")  \r\n}\r\n\r\n"
        // Leading and trailing blank lines go, a run of three blank lines shrinks to two, the else
        // seam becomes "} else {", trailing spaces are cut and CRLF endings stay.
        val result = format(text, text.indexOf("\"y"))
        val expected = "if (a) {\r\n    // why\r\n    tap(\"x\")\r\n} else {\r\n\r\n\r\n    tap(\"y\")\r\n}\r\n"
        assertEquals(expected, result.text)
        // The caret stays on the same character after the edits.
        assertEquals(expected.indexOf("\"y"), result.caret)
    }
}
