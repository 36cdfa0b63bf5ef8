/*
 * Types characters and presses keys in CodeEditor through editorTest and compares host.text and
 * the selection after each step. The cases cover auto-paired brackets and quotes, stepping over
 * closers, wrapping a selection, Enter's indenting and comment continuation, Tab indenting, line
 * commands and undo and redo. The last case uses EditorState2 directly to show that each document
 * key keeps its own history.
 */
package editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class TypingTest {
    /** Types [s] one character at a time, as keys do. */
    private fun ComposeUiTest.type(s: String) {
        // One input event per character lets the pairing rules act on each, then settle lets the
        // UI catch up.
        s.forEach { field().performTextInput(it.toString()) }
        settle()
    }

    @Test
    fun bracketsAndQuotesPairStepOverDeleteWrapAndReindent() = editorTest("retry {\n    \n}\n") { host ->
        caret(12)
        // The typed `(` and `"` close themselves, and the typed closers step over those, so the
        // text reads as typed with the caret at 20, just after it.
        type("tap(\"a\")")
        assertEquals("retry {\n    tap(\"a\")\n}\n", host.text.value)
        assertEquals(TextRange(20), selection())
        type("[")
        assertEquals("retry {\n    tap(\"a\")[]\n}\n", host.text.value)
        // Backspace between an empty `[]` removes both.
        keys(Key.Backspace)
        assertEquals("retry {\n    tap(\"a\")\n}\n", host.text.value)
        // 16..19 selects "a" with its quotes; typing `[` wraps it and keeps it selected, shifted
        // right by one.
        field().performTextInputSelection(TextRange(16, 19))
        type("[")
        assertEquals("retry {\n    tap([\"a\"])\n}\n", host.text.value)
        assertEquals(TextRange(17, 20), selection())
        // Offset 22 is the end of the tap line; on the new line from Enter, a typed `}` goes to
        // column 0 instead of keeping the 4-space indent.
        caret(22)
        keys(Key.Enter)
        type("}")
        assertEquals("retry {\n    tap([\"a\"])\n}\n}\n", host.text.value)
    }

    @Test
    fun enterKeepsOrDeepensIndentSplitsBracketsAndContinuesComments() = editorTest(
        "retry {}\n// one two\n    tap(\"b\")\n",
    ) { host ->
        caret(7)
        keys(Key.Enter)
        assertEquals("retry {\n    \n}\n// one two\n    tap(\"b\")\n", host.text.value)
        assertEquals(TextRange(12), selection())
        // Enter inside a line comment starts the new line with `// `.
        caret(host.text.value.indexOf("two"))
        keys(Key.Enter)
        assertEquals("retry {\n    \n}\n// one\n// two\n    tap(\"b\")\n", host.text.value)
        caret(host.text.value.indexOf("(\"b"))
        // Shift+Enter opens a new line after the current one with its 4-space indent, without
        // splitting at the caret.
        keys(Key.Enter, SHIFT)
        assertEquals("retry {\n    \n}\n// one\n// two\n    tap(\"b\")\n    \n", host.text.value)
        keys(Key.Backspace) // in the indent: back to the previous stop
        assertEquals("retry {\n    \n}\n// one\n// two\n    tap(\"b\")\n\n", host.text.value)
        // From 15, the start of `// one`, to the start of `tap`: Tab indents each line touched,
        // including the tap line, by 4.
        field().performTextInputSelection(TextRange(15, host.text.value.indexOf("tap")))
        keys(Key.Tab)
        assertEquals("retry {\n    \n}\n    // one\n    // two\n        tap(\"b\")\n\n", host.text.value)
        // Each Shift+Tab removes up to 4 spaces, so two bring the 8-space tap line to column 0.
        keys(Key.Tab, SHIFT)
        keys(Key.Tab, SHIFT)
        assertEquals("retry {\n    \n}\n// one\n// two\ntap(\"b\")\n\n", host.text.value)
    }

    @Test
    fun lineEditsCommentDuplicateDeleteMoveAndJoin() = editorTest(
        "tap(\"a\")\nretry {\n    tap(\"b\")\n    tap(\"c\")\n}\n",
    ) { host ->
        val start = host.text.value
        caret(1)
        // Ctrl+/ is sent as a key and as a typed '/'; the result has only the comment prefix, so
        // the typed character is not inserted as well.
        keys(Key.Slash, CTRL)
        typedChar('/', ctrl = true)
        assertEquals("// " + start, host.text.value)
        keys(Key.Slash, CTRL)
        // A second Ctrl+/ removes the comment, then Ctrl+D duplicates the caret's line above the
        // original.
        keys(Key.D, CTRL)
        assertEquals("tap(\"a\")\n" + start, host.text.value)
        // Ctrl+Backspace, and below Ctrl+Y, delete the caret's line.
        keys(Key.Backspace, CTRL)
        assertEquals(start, host.text.value)
        keys(Key.D, CTRL)
        keys(Key.Y, CTRL)
        assertEquals(start, host.text.value)
        caret(1)
        // Alt+Shift+Down swaps the line with the one below, keeping its text as is; Alt+Shift+Up
        // swaps it back.
        keys(Key.DirectionDown, ALT + SHIFT)
        assertEquals("retry {\ntap(\"a\")\n    tap(\"b\")\n    tap(\"c\")\n}\n", host.text.value)
        keys(Key.DirectionUp, ALT + SHIFT)
        assertEquals(start, host.text.value)
        val joined = "tap(\"a\")\nretry {\n    tap(\"b\")tap(\"c\")\n}\n"
        caret(start.indexOf(")\n    tap(\"c") + 1)
        keys(Key.Delete) // at the line end: joins the next line without its indent
        assertEquals(joined, host.text.value)
        // The join comes back in one undo.
        keys(Key.Z, CTRL)
        assertEquals(start, host.text.value)
        caret(start.indexOf("    tap(\"c"))
        // Backspace at the start of the indented line joins it to the previous one, dropping the
        // indent, with the same result.
        keys(Key.Backspace) // at the line start
        assertEquals(joined, host.text.value)
    }

    @Test
    fun undoAndRedoStepThroughEdits() = editorTest("tap(\"a\")\n") { host ->
        caret(0)
        // Duplicate then comment; each Ctrl+Z takes back one of them, and each Ctrl+Shift+Z brings
        // one back.
        keys(Key.D, CTRL)
        keys(Key.Slash, CTRL)
        assertEquals("tap(\"a\")\n// tap(\"a\")\n", host.text.value)
        keys(Key.Z, CTRL)
        assertEquals("tap(\"a\")\ntap(\"a\")\n", host.text.value)
        keys(Key.Z, CTRL)
        assertEquals("tap(\"a\")\n", host.text.value)
        keys(Key.Z, CTRL + SHIFT)
        keys(Key.Z, CTRL + SHIFT)
        assertEquals("tap(\"a\")\n// tap(\"a\")\n", host.text.value)
    }

    @Test
    fun eachDocumentKeyKeepsItsOwnHistory() {
        // Histories are kept per document key: after switching to another key there is nothing to
        // undo, and switching back to "TypingTest.one" brings its history back, so undo returns
        // "a".
        val state = EditorState2("a", "TypingTest.one")
        state.snapshot.push(TextFieldValue("ab"), false)
        state.setText("x", "TypingTest.two")
        assertNull(state.snapshot.undo(state.textFieldValue.value))
        state.setText("ab", "TypingTest.one")
        assertEquals("a", state.snapshot.undo(state.textFieldValue.value)?.text)
    }
}
