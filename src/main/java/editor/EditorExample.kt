/*
 * Runs a desktop window that hosts the flow editor with a sample project. ExampleHost keeps the
 * units in snapshot state, re-indexes their funs on each composition into the project's functions,
 * and hands the active unit to CodeEditor. Edits come back through update, navigation goes through
 * open into activeId and reveal, and run requests go to DeviceRunStub. The menu bar switches units
 * and theme and sends steps to the ActionDelegate; each outcome is shown as text in the report
 * line.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import ge.devtool.app.ui.chrome.DarkChromePalette
import ge.devtool.app.ui.chrome.LightChromePalette
import ge.devtool.app.ui.chrome.LocalChromePalette
import java.io.File

/**
 * Example host: opens [CodeEditor] on a sample project of three units and plays the host's part.
 * The device run is [DeviceRunStub]; file actions and the Steps menu report what they do in the
 * line above the editor; View switches the light and dark palettes.
 */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "DS flow editor", state = rememberWindowState(width = 1000.dp, height = 720.dp)) {
        ExampleHost()
    }
}

/**
 * checkout calls login from auth.flow and payments.pay from the payments scope. Each source ends
 * with a newline added after trimIndent.
 */
private val sampleUnits = listOf(
    EditorUnit(
        "checkout.flow", "Checkout",
        """
        // Checkout: sign in, add to cart, pay
        use(@profile.prod)
        launchApp("com.shop", permissions = args(camera = true))
        login(@user, @password)
        tap("Search")
        type("running shoes")
        retry {
            tap(text("Add to cart"))
            assertThat(visible(text("Added")))
        }
        if (visible("Promo")) {
            tap("Close")
        }
        payments.pay("Visa")
        assertThat(visible(text(@shop.thanks)))
        onError {
            tap("Back")
        }
        """.trimIndent() + "\n",
    ),
    EditorUnit(
        "auth.flow", "Sign in",
        """
        // Shared sign-in steps
        fun login(user: String, password: String) {
            tap("Sign in")
            tap(id("username"))
            type(user)
            tap(id("password"))
            type(password)
            tap("OK")
        }
        """.trimIndent() + "\n",
    ),
    EditorUnit(
        "payments.flow", "Payments",
        """
        scope = payments
        fun pay(method: String) {
            tap(method)
            tap("Confirm")
        }
        """.trimIndent() + "\n",
    ),
)

/**
 * The same instance is both listed in paramProfiles and set as activeParamProfile.
 */
private val prod = ParamProfile("prod", mapOf("user" to "anna@shop.com", "password" to "s3cret"))

private val sampleProject = DsProjectData(
    paramProfiles = listOf(prod, ParamProfile("staging", mapOf("user" to "tester", "password" to "test"))),
    activeParamProfile = prod,
    translations = EditorScrollPosition(listOf(
        TranslationApp(
            "Shop", "shop", listOf(TranslationLanguage("en"), TranslationLanguage("de")), "en",
            listOf(TranslationDef("thanks", mapOf("en" to "Thank you!", "de" to "Danke!"))),
        ),
    )),
    screenTexts = listOf("Sign in", "Search", "Add to cart", "Added", "Promo", "Close", "Back", "OK", "Confirm", "Visa"),
    screenIds = listOf("username", "password", "cart"),
    screenTestTags = listOf("checkout_button"),
    appIds = listOf("com.shop", "com.shop.debug"),
    appFiles = listOf("cart.db", "prefs.xml", "session.json"),
)

/**
 * Finds a fun header on a single line. For "fun pay(method: String) {", group 1 is pay and group 2
 * is method: String. The list ends at the first closing parenthesis, and a header spread over
 * several lines is not found.
 */
private val funPattern = Regex("""^\s*fun\s+(\w+)\s*\(([^)]*)\)""")

/** The host's index of the user `fun`s of [units]; a unit starting with `scope = x` puts its funs in x. */
private fun indexFunctions(units: List<EditorUnit>): List<FunctionDoc> = units.flatMap { unit ->
    val lines = unit.source.lines()
    // Only the first line is read for a scope: payments.flow yields payments, and the other two
    // units yield null.
    val scope = lines.firstOrNull()?.let { Regex("""^\s*scope\s*=\s*(\w+)""").find(it)?.groupValues?.get(1) }
    lines.withIndex().mapNotNull { (i, line) ->
        val m = funPattern.find(line) ?: return@mapNotNull null
        // Each parameter is split at ':' and '='. "n: Int = 3" gives name n, type Int and default
        // 3; "user: String" gives default null. A type that no ParameterType entry names becomes
        // OTHER.
        val params = m.groupValues[2].split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { p ->
            val type = p.substringAfter(':', "").substringBefore('=').trim()
            FunctionParameter(
                p.substringBefore(':').trim(),
                ParameterType.entries.firstOrNull { it.typeName == type } ?: ParameterType.OTHER,
                p.substringAfter('=', "").trim().ifEmpty { null },
            )
        }
        FunctionDoc(m.groupValues[1], scope, params, unit.id, i + 1)
    }
}

/**
 * An extension on FrameWindowScope because MenuBar can only be called in a window scope.
 */
@Composable
private fun FrameWindowScope.ExampleHost() {
    // A snapshot list, so replacing an element in update recomposes the host and the editor.
    val units = remember { mutableStateListOf(*sampleUnits.toTypedArray()) }
    var activeId by remember { mutableStateOf(units.first().id) }
    var reveal by remember { mutableStateOf<EditorReveal?>(null) }
    var dark by remember { mutableStateOf(false) }
    var report by remember { mutableStateOf("Hover a step's line number and click ▶ to run from there.") }
    val scope = rememberCoroutineScope()
    val runner = remember { DeviceRunStub(scope) }
    var runUnitId by remember { mutableStateOf<String?>(null) }
    val actions = remember { ActionDelegate() }
    val active = units.first { it.id == activeId }
    // Re-indexed on every composition; project is rebuilt only when the new list is unequal to the
    // last one.
    val functions = indexFunctions(units)
    val project = remember(functions) { sampleProject.copy(functions = EditorSettings(functions)) }
    // Writes a unit's new text by copying the unit; an unknown id is ignored.
    fun update(id: String, source: String) {
        val i = units.indexOfFirst { it.id == id }
        if (i >= 0) units[i] = units[i].copy(source = source)
    }
    // CodeEditor moves the caret only when reveal's key equals its documentKey, which here is the
    // unit id. So reveal carries the id that has just been made active.
    fun open(id: String, line: Int) {
        activeId = id
        reveal = EditorReveal(id, line)
    }

    MenuBar {
        Menu("Units") {
            units.forEach { unit -> Item(unit.name, onClick = { open(unit.id, 1) }) }
        }
        Menu("View") {
            CheckboxItem("Dark theme", dark, onCheckedChange = { dark = it })
        }
        Menu("Steps") {
            Item("Insert tap(\"OK\") at the caret", onClick = { report = "Insert: ${actions.onPrimaryAction("tap(\"OK\")")}" })
            Item("Append assertThat(visible(\"Done\"))", onClick = { report = "Append: ${actions.onSecondaryAction("assertThat(visible(\"Done\"))")}" })
        }
    }
    // Used only to build paths and messages; nothing is created or read under it.
    val workspace = File(System.getProperty("user.home"), "flows")
    // CodeEditor asks fileActionsLocal for the FileActions of its documentKey. Here every action
    // only sets the report text.
    CompositionLocalProvider(
        LocalChromePalette provides if (dark) DarkChromePalette else LightChromePalette,
        fileActionsLocal provides { key ->
            FileActions(
                File(workspace, key.toString()),
                openFileAction = { report = "Would open ${it.parentFile} in the file manager" },
                terminalAction = { report = "Would open a terminal in $workspace" },
                showHistoryAction = { report = "Would show the local history of $key" },
                gitHistoryAction = { report = "Would show the Git log of $key" },
            )
        },
    ) {
        Column(Modifier.fillMaxSize()) {
            Text(report, fontSize = 12.sp, color = EditorColors.defaultFg, modifier = Modifier.fillMaxWidth().background(EditorColors.gutterBg).padding(6.dp))
            // Only the unit that started the run gets the live state; any other unit sees
            // isRunning false, so a gutter click there runs from that line instead of stopping.
            // Gutter lines are 0-based, hence line + 1 in the reports. fileState copies units into
            // a new list on each call, and its write-back goes through update.
            CodeEditor(
                text = active.source,
                onTextChange = { update(activeId, it) },
                documentKey = active.id,
                project = project,
                runState = if (runUnitId == active.id) runner.state else runner.state.copy(isRunning = false, showProgress = false),
                onRunFromLine = { line -> runUnitId = active.id; runner.run(active.source, line, project.functions); report = "Running ${active.name} from line ${line + 1}" },
                onStop = { line -> runner.stop(); report = "Stopped at line ${line + 1}" },
                fileState = { EditorFileState(units.toList()) { id, source -> update(id, source) } },
                onNavigate = { id, line -> open(id, line) },
                actionDelegate = actions,
                reveal = reveal,
                workspacePath = File(workspace, active.id).path,
            )
        }
    }
}
