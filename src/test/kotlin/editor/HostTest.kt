package editor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class HostTest {
    @Test
    fun hostInsertsAStepAtTheCaretsBlankLineOrAppendsIt() = editorTest("retry {\n    tap(\"a\")\n    \n}\n") { host ->
        caret(host.text.value.indexOf("    \n") + 4)
        // The host's actions are called on the UI thread; true means the step was inserted.
        assertTrue(runOnIdle { host.actions.onPrimaryAction("tap(\"OK\")") })
        settle()
        assertEquals("retry {\n    tap(\"a\")\n    tap(\"OK\")\n}\n", host.text.value)
        // The secondary action appends the step at the end of the document.
        assertTrue(runOnIdle { host.actions.onSecondaryAction("assertThat(visible(\"Done\"))") })
        settle()
        assertEquals("retry {\n    tap(\"a\")\n    tap(\"OK\")\n}\nassertThat(visible(\"Done\"))\n", host.text.value)
    }

    @Test
    fun hostRevealMovesTheCaretToTheLineOfItsUnitOnly() = editorTest("tap(\"a\")\ntap(\"b\")\ntap(\"c\")\n") { host ->
        host.reveal.value = EditorReveal("other.flow", 2)
        settle()
        onNodeWithText("Ln 1, Col 1").assertExists()
        host.reveal.value = EditorReveal("main.flow", 3)
        settle()
        onNodeWithText("Ln 3, Col 1").assertExists()
    }

    @Test
    fun stepInsertRules() {
        fun insert(text: String, caret: Int) =
            applyLineIndent(TextFieldValue(text, TextRange(caret)), "a()\nb()", SyntaxParser.parse(text).tokens)?.text
        // Each line of the step takes the blank line's indent; on the last line a newline ends it.
        assertEquals("x()\n  a()\n  b()\n", insert("x()\n  ", 6))
        // Not on a line with text, inside an open call or inside a string.
        assertNull(insert("x()\ny()\n", 5))
        assertNull(insert("tap(\n\n)\n", 5))
        assertNull(insert("tap(\"a\n\nb\")\n", 7))
        // A non-collapsed selection gives no insertion point.
        assertNull(applyLineIndent(TextFieldValue("x()\n\n", TextRange(3, 4)), "a()", emptyList()))
        // Appending ends the document's last line first; an empty document gets no blank line.
        assertEquals("x()\na()\n", appendLine("x()", "a()"))
        assertEquals("a()\n", appendLine("", "a()"))
    }
}
