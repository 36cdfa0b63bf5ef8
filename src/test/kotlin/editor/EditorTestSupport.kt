package editor

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeysDown
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.TextRange
import java.nio.file.Files

/** Settings go to a temporary folder, so no test reads or writes the user's zoom file. */
val testConfigDir: java.nio.file.Path = Files.createTempDirectory("editor-config").also {
    // Set when this file's properties are first read; editorTest reads the value before any editor
    // exists.
    System.setProperty("devtool.config.dir", it.toString())
}

/**
 * Only this profile has a `password` key; the tests rely on staging lacking one.
 */
val prodProfile = ParamProfile("prod", mapOf("user" to "anna@shop.com", "password" to "s3cret"))

/** A project as a host hands it in; [units] give the user functions. */
fun testProject(vararg units: EditorUnit) = DsProjectData(
    paramProfiles = listOf(prodProfile, ParamProfile("staging", mapOf("user" to "tester"))),
    activeParamProfile = prodProfile,
    translations = EditorScrollPosition(listOf(TranslationApp(
        "Shop", "shop", listOf(TranslationLanguage("en"), TranslationLanguage("de")), "en",
        listOf(TranslationDef("thanks", mapOf("en" to "Thank you!", "de" to "Danke!"))),
    ))),
    screenTexts = listOf("Sign in", "Search", "OK"),
    screenIds = listOf("username", "password"),
    appIds = listOf("com.shop"),
    appFiles = listOf("cart.db", "prefs.xml"),
    functions = EditorSettings(units.flatMap { unit ->
        Regex("""fun\s+(\w+)\(([^)]*)\)""").findAll(unit.source).map { m ->
            val params = m.groupValues[2].split(',').filter { it.isNotBlank() }.map {
                // Parameter names are the text before `:`; every parameter is typed STRING.
                FunctionParameter(it.substringBefore(':').trim(), ParameterType.STRING, null)
            }
            // Lines are 1-based: a `fun` on a unit's first line has no newlines before it and gets
            // 1.
            FunctionDoc(m.groupValues[1], null, params, unit.id, unit.source.take(m.range.first).count { it == '\n' } + 1)
        }.toList()
    }),
)

/** What the host saw of an editor under test. */
class EditorHost(text: String, val unitId: String, val units: MutableList<EditorUnit>) {
    // Records what CodeEditor reports back; the tests assert on these lists and states.
    val text = mutableStateOf(text)
    val runs = mutableListOf<Int>()
    val stops = mutableListOf<Int>()
    val navigations = mutableListOf<Pair<String, Int>>()
    val runState = mutableStateOf(GutterRunState(emptySet(), emptyList(), 0, false, false, false, true, -1))
    val reveal = mutableStateOf<EditorReveal?>(null)
    val actions = ActionDelegate()
}

/**
 * Opens [CodeEditor] on [text] (unit `main.flow`, beside [others]) the way a host does, waits for
 * the first diagnostics pass, and runs [block].
 */
@OptIn(ExperimentalTestApi::class)
fun editorTest(text: String, vararg others: EditorUnit, block: ComposeUiTest.(EditorHost) -> Unit) = runComposeUiTest {
    // Reading the value forces the config folder property to be set before CodeEditor loads its
    // settings.
    testConfigDir
    // The edited unit is always at index 0, because onTextChange writes back to units[0].
    val units = (listOf(EditorUnit("main.flow", "Main", text)) + others).toMutableList()
    val host = EditorHost(text, "main.flow", units)
    val project = testProject(*units.toTypedArray())
    setContent {
        // fileState returns a copy of the units list; saves replace a unit by id.
        CodeEditor(
            text = host.text.value,
            onTextChange = { host.text.value = it; units[0] = units[0].copy(source = it) },
            documentKey = host.unitId,
            project = project,
            runState = host.runState.value,
            onRunFromLine = { host.runs += it },
            onStop = { host.stops += it },
            fileState = { EditorFileState(units.toList()) { id, source -> units[units.indexOfFirst { it.id == id }] = units.first { it.id == id }.copy(source = source) } },
            onNavigate = { id, line -> host.navigations += id to line },
            actionDelegate = host.actions,
            reveal = host.reveal.value,
            workspacePath = "/work/flows/main.flow",
        )
    }
    // Waits for the first diagnostics pass, so [block] sees its problems.
    settle()
    block(host)
}

/** Lets the 250 ms diagnostics debounce and any background work finish. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.settle() {
    // The virtual clock passes the 250 ms debounce. The real sleep lets background threads run,
    // since mainClock does not drive them. Three rounds cover work that starts more work.
    repeat(3) {
        mainClock.advanceTimeBy(300)
        Thread.sleep(100)
        waitForIdle()
    }
}

/**
 * onNode fails when more than one node matches, so this only works while no find or go-to-line bar
 * with its own text field is open.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.field(): SemanticsNodeInteraction = onNode(hasSetTextAction())

/** Puts the caret at [offset] of the text. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.caret(offset: Int) {
    field().performTextInputSelection(TextRange(offset))
    waitForIdle()
}

/**
 * Lists, so chords combine with `+`, e.g. `CTRL + ALT`.
 */
val CTRL = listOf(Key.CtrlLeft)
val ALT = listOf(Key.AltLeft)
val SHIFT = listOf(Key.ShiftLeft)

/** Presses [key] with the [modifiers] held, e.g. `keys(Key.F, CTRL)`. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.keys(key: Key, modifiers: List<Key> = emptyList()) {
    // Every key press is followed by settle, so popups and diagnostics are current when it
    // returns.
    field().performKeyInput { withKeysDown(modifiers) { pressKey(key) } }
    settle()
}

/** The field's current selection (the caret when collapsed). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.selection(): TextRange =
    field().fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.TextSelectionRange]

/** Sends the character the window types along with a shortcut (e.g. the `/` of Ctrl+/ on Linux). */
@OptIn(ExperimentalTestApi::class, androidx.compose.ui.InternalComposeUiApi::class)
fun ComposeUiTest.typedChar(c: Char, ctrl: Boolean = false, alt: Boolean = false, shift: Boolean = false) {
    // A KEY_TYPED event has no key code; only the character is carried.
    val awt = java.awt.event.KeyEvent(object : java.awt.Component() {}, java.awt.event.KeyEvent.KEY_TYPED, 0L, 0, 0, c)
    val event = androidx.compose.ui.input.key.KeyEvent(
        Key(0L), androidx.compose.ui.input.key.KeyEventType.Unknown, c.code,
        isCtrlPressed = ctrl, isAltPressed = alt, isShiftPressed = shift, nativeEvent = awt,
    )
    // Wrapped with an unknown key and event type, as the window sends it along with a shortcut.
    field().performKeyPress(event)
    settle()
}

/** Clicks the editor text at [offset] with Ctrl held, as a user Ctrl+clicks a name or a reference. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.ctrlClick(offset: Int) {
    val layouts = mutableListOf<androidx.compose.ui.text.TextLayoutResult>()
    field().fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
    // The center of the glyph's box at [offset], in the field's coordinates.
    val at = layouts.first().getBoundingBox(offset).center
    // Ctrl is held down across the whole click as separate down and up events.
    field().performKeyInput { keyDown(Key.CtrlLeft) }
    field().performMouseInput { click(at) }
    field().performKeyInput { keyUp(Key.CtrlLeft) }
    settle()
}
