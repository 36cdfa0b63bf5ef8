/*
 * Composes CodeEditor and drives it through Compose UI tests to check its chrome: the right-click
 * menu's clipboard and file actions, the status bar, Ctrl zoom and its saved setting, and Esc
 * closing popups. The last test calls buildContextMenuItems directly to check which entries appear
 * for the actions supplied. Menus and popups are checked by text or test tag after settle().
 */
package editor

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import ge.devtool.app.storage.ConfigStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.io.File

@OptIn(ExperimentalTestApi::class)
class ChromeTest {
    /**
     * Reads the font size from the field's actual text layout, obtained through the
     * GetTextLayoutResult semantics action. Zoom is therefore measured as laid out, not as a
     * stored setting.
     */
    private fun ComposeUiTest.fontSize(): Float {
        val layouts = mutableListOf<TextLayoutResult>()
        // The action fills `layouts`. first() then throws if the field reported no layout.
        field().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
        return layouts.first().layoutInput.style.fontSize.value
    }

    /** The system clipboard is missing when headless; copy and paste go through this one. */
    @OptIn(ExperimentalComposeUiApi::class)
    private class MemoryClipboard : Clipboard {
        /**
         * A private AWT clipboard, separate for each instance, so no display or system clipboard
         * is needed.
         */
        override val nativeClipboard = java.awt.datatransfer.Clipboard("test")
        /**
         * An empty clipboard yields a null entry rather than an empty one.
         */
        override suspend fun getClipEntry() = nativeClipboard.getContents(null)?.let { ClipEntry(it) }
        override suspend fun setClipEntry(clipEntry: ClipEntry?) {
            // A null entry, or one that is not an AWT Transferable, is stored as an empty string
            // selection, so later reads still find contents.
            nativeClipboard.setContents(clipEntry?.nativeClipEntry as? Transferable ?: StringSelection(""), null)
        }
    }

    @Test
    fun rightClickOffersCopyPasteAndTheFileActions() = runComposeUiTest {
        // Evaluated only for its side effect; the value is discarded.
        testConfigDir
        // Records the file actions that ran, in the order they ran.
        val done = mutableListOf<String>()
        var text by mutableStateOf("tap(\"OK\")\n")
        val clipboard = MemoryClipboard()
        setContent {
            // Maps a file key to a file under /flows. Each action appends its own marker to
            // `done`.
            CompositionLocalProvider(LocalClipboard provides clipboard, fileActionsLocal provides { key ->
                FileActions(File("/flows/$key"), { done += "open ${it.name}" }, { done += "terminal" }, { done += "history" }, { done += "git" })
            }) {
                CodeEditor(
                    text, { text = it }, "main.flow", testProject(), EditorHost("", "", mutableListOf()).runState.value,
                    {}, {}, { null }, { _, _ -> },
                )
            }
        }
        settle()
        // Selects `tap` (offsets 0 to 3) so the menu's Copy has something to take.
        field().performTextInputSelection(TextRange(0, 3))
        field().performMouseInput { rightClick(center) }
        settle()
        onNodeWithText("Copy").performClick()
        // Offset 10 is the end of the 10-character text. With nothing selected there, Copy must be
        // disabled.
        field().performTextInputSelection(TextRange(10))
        field().performMouseInput { rightClick(center) }
        settle()
        onNodeWithText("Copy").assertIsNotEnabled()
        // Paste inserts the copied `tap` at the caret, which is at the end.
        onNodeWithText("Paste").performClick()
        settle()
        assertEquals("tap(\"OK\")\ntap", text)
        field().performMouseInput { rightClick(center) }
        settle()
        // The submenu is reached by hovering over its parent entry.
        onNodeWithText("Open In").performMouseInput { moveTo(center) }
        settle()
        onNodeWithText("File Manager").performClick()
        settle()
        // Choosing an action also closes the menu.
        onNodeWithTag("editor.contextMenu").assertDoesNotExist()
        field().performMouseInput { rightClick(center) }
        settle()
        // Show History under Git runs the git action, not the local history one.
        onNodeWithText("Git").performMouseInput { moveTo(center) }
        settle()
        onNodeWithText("Show History").performClick()
        settle()
        // Only the two chosen actions ran. Terminal and history were offered but never invoked.
        assertEquals(listOf("open main.flow", "git"), done)
    }

    @Test
    fun statusBarShowsCaretSelectionLengthAndPath() = editorTest("tap(\"a\")\ntype(\"bc\")\n") {
        field().performTextInputSelection(TextRange(11, 15))
        settle()
        onNodeWithText("Ln 2, Col 3").assertExists()
        onNodeWithText("4 selected").assertExists()
        // The total is 9 + 11 (for `type("bc")` and its newline) = 20 characters.
        onNodeWithText("20 chars").assertExists()
        onNodeWithText("/work/flows/main.flow").assertExists()
    }

    @Test
    fun zoomKeysScaleTheTextAndTheSettingsFileKeepsIt() = editorTest("tap(\"a\")\n") { host ->
        caret(0)
        // Ctrl+0 comes first, so `base` is measured from a known zoom level.
        keys(Key.Zero, CTRL)
        val base = fontSize()
        keys(Key.Equals, CTRL)
        // The window also types the `=` of Ctrl+=; it must not reach the text.
        typedChar('=', ctrl = true)
        // One Ctrl+= step scales the size by 1.1, checked to within 0.01.
        assertEquals(base * 1.1f, fontSize(), 0.01f)
        assertEquals("tap(\"a\")\n", host.text.value)
        // A fresh store on the same file reads what the editor saved.
        val store = ConfigStore("editor_zoom.json", ZoomSettings.serializer(), ZoomSettings())
        // The save happens off the UI thread, so the test polls the file for up to five seconds.
        waitUntil(timeoutMillis = 5_000) { store.load().zoom == 1.1f }
        // A new controller starts from the stored 1.1, so the zoom survives a restart.
        assertEquals(1.1f, ZoomController(store, CoroutineScope(Dispatchers.IO)).zoom.value)
        keys(Key.Minus, CTRL)
        // Ctrl+- takes the text back down to the base size.
        assertEquals(base, fontSize(), 0.01f)
    }

    @Test
    fun escapeClosesTheOpenPopupsOneAtATime() = editorTest("tap(\"OK\")\ntype(@user)\n") { host ->
        ctrlClick(host.text.value.indexOf("@user") + 2)
        caret(1)
        // F1 at offset 1, inside `tap`, opens the docs popup alongside the first popup.
        keys(Key.F1)
        onNodeWithTag("editor.refValue").assertExists()
        onNodeWithTag("editor.schemaDocs").assertExists()
        // Each Esc closes only the most recently opened popup.
        keys(Key.Escape)
        onNodeWithTag("editor.refValue").assertDoesNotExist()
        onNodeWithTag("editor.schemaDocs").assertExists()
        keys(Key.Escape)
        onNodeWithTag("editor.schemaDocs").assertDoesNotExist()
    }

    @Test
    fun menuListsOnlyTheActionsThereAre() {
        // Flattens the entries: an item becomes its label followed by its submenu's labels.
        // Concatenating the list gives the bracketed form, such as `Local History[Show History]`.
        // A separator becomes `-`.
        fun labels(entries: List<ContextMenuEntry>?): List<String> =
            entries.orEmpty().map { if (it is ContextMenuEntry.Item) it.label + (it.submenu?.let { s -> labels(s) } ?: "") else "-" }
        val bare = buildContextMenuItems(null, {}, null)
        assertEquals(listOf("Copy", "Paste"), labels(bare))
        // With only the second argument given, Copy is disabled and Paste is enabled.
        assertEquals(listOf(false, true), bare.map { (it as ContextMenuEntry.Item).enabled })
        val file = FileActions(File("a.flow"), {}, null, {}, null)
        // The null terminal and git actions drop their entries, leaving Open In with just the file
        // manager.
        assertEquals(listOf("Copy", "Paste", "-", "Open In[${fileManagerName()}]", "-", "Local History[Show History]"),
            labels(buildContextMenuItems(null, null, file)))
    }
}
