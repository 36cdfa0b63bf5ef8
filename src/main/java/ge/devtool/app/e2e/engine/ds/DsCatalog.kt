/*
 * Fixed documentation of the DS flow language; nothing here changes after initialisation.
 * SyntaxParser indexes commands by name to check statement heads. It appends commonOptions to each
 * command's own options when deciding which `name =` arguments are allowed, and it reports the
 * keys of renamedNames as renamed. builtins() and renamedNames() build new collections on every
 * call, while args() returns the same list each time. Object properties are initialised top to
 * bottom, so any value read by a later initialiser must be declared above it.
 */
package ge.devtool.app.e2e.engine.ds

/**
 * The DS flow language: its statement commands (block keywords included, `onError` and `else`
 * not), the options every command takes, selector and chain members, and old command names.
 */
object DsCatalog {

    /**
     * Shared by commonOptions and waitFor, whose option is a copy of it with a 30s default.
     * SyntaxParser.checkOptions keeps distinct names, so waitFor's option list names `timeout`
     * only once. It must stay declared above commonOptions and commands, which read it during
     * initialisation; declared below them, it would not yet be set when they are built.
     */
    private val timeout = DsOptionDoc("timeout", "duration (500ms, 10s)", "How long to wait for the step to succeed", default = "10s")

    /** Options every command accepts; a command's own option of the same name wins. */
    val commonOptions: List<DsOptionDoc> = listOf(
        timeout,
        DsOptionDoc("optional", "true or false", "Go on with the flow when this step fails", default = "false"),
    )

    /** Every statement command, in popup order. */
    val commands: List<DsCommandDoc> = listOf(
        DsCommandDoc(
            "launchApp", "Start the app, optionally with a clean state", "App", "app id",
            listOf(
                DsOptionDoc("appId", "text", "App id used on both platforms"),
                DsOptionDoc("androidAppId", "text", "App id (package name) on Android"),
                DsOptionDoc("iosAppId", "text", "App id (bundle id) on iOS"),
                DsOptionDoc("clearState", "true or false", "Wipe the app's data before starting", default = "false"),
                DsOptionDoc("keepFiles", "list of text", "App files kept when the state is cleared"),
                DsOptionDoc("permissions", "args(...)", "Permissions granted (true) or revoked (false) at start"),
            ),
            "launchApp(\"com.shop\", permissions = args(camera = true), keepFiles = [\"a.db\"])",
        ),
        DsCommandDoc("stopApp", "Stop the app", "App", "app id", example = "stopApp(\"com.shop\")"),
        DsCommandDoc("clearAppData", "Wipe the app's data and caches", "App", "app id", example = "clearAppData(\"com.shop\")"),
        DsCommandDoc("installApp", "Install an app build on the device", "App", "file", example = "installApp(\"builds/shop.apk\")"),
        DsCommandDoc("uninstallApp", "Remove the app from the device", "App", "app id", example = "uninstallApp(\"com.shop\")"),
        DsCommandDoc(
            "tap", "Tap an element or a point on screen", "Interaction", "element or point(x, y)",
            listOf(DsOptionDoc("repeat", "whole number", "How many taps", default = "1")),
            "tap(\"Sign in\")\ntap(id(\"login\"))",
        ),
        DsCommandDoc("doubleTap", "Tap an element twice quickly", "Interaction", "element or point(x, y)", example = "doubleTap(\"Photo\")"),
        DsCommandDoc(
            "longPress", "Press and hold an element", "Interaction", "element or point(x, y)",
            listOf(DsOptionDoc("duration", "duration (500ms, 10s)", "How long to hold", default = "1s")),
            "longPress(\"Item\", duration = 2s)",
        ),
        DsCommandDoc(
            "type", "Type text into the focused field", "Interaction", "text",
            listOf(DsOptionDoc("into", "element", "The field to tap before typing")),
            "type(@user)\ntype(\"hello\", into = id(\"search\"))",
        ),
        DsCommandDoc("clearText", "Erase the text of a field", "Interaction", "element", example = "clearText(id(\"email\"))"),
        DsCommandDoc(
            "swipe", "Swipe across the screen or an element", "Interaction", "direction",
            listOf(DsOptionDoc("from", "element", "Where the swipe starts")),
            "swipe(up)",
            values = listOf("up", "down", "left", "right"),
        ),
        DsCommandDoc(
            "scrollTo", "Scroll until an element is on screen", "Interaction", "element",
            listOf(DsOptionDoc("direction", "word", "Which way to scroll", allowedValues = listOf("down", "up"), default = "down")),
            "scrollTo(\"Checkout\")",
        ),
        DsCommandDoc(
            "pressKey", "Press a device key", "Interaction", "key", example = "pressKey(enter)",
            values = listOf("back", "home", "enter", "delete"),
        ),
        DsCommandDoc("back", "Press the device's back button", "Interaction", example = "back"),
        DsCommandDoc("hideKeyboard", "Close the on-screen keyboard", "Interaction", example = "hideKeyboard"),
        DsCommandDoc("openLink", "Open a link or deep link", "Interaction", "text", example = "openLink(\"shop://cart\")"),
        DsCommandDoc(
            "waitFor", "Wait until an element is on screen", "Wait", "element",
            listOf(timeout.copy(default = "30s")),
            "waitFor(\"Welcome\", timeout = 5s)",
        ),
        DsCommandDoc("wait", "Pause the flow", "Wait", "duration", example = "wait(2s)"),
        DsCommandDoc(
            "assertThat", "Fail the flow unless the condition holds", "Check", "condition",
            example = "assertThat(visible(text(\"Welcome\")))",
        ),
        DsCommandDoc("screenshot", "Save a screenshot under a name", "Check", "text", example = "screenshot(\"cart\")"),
        DsCommandDoc(
            "setPermissions", "Grant or revoke app permissions", "Device", null,
            listOf(DsOptionDoc("<permission>", "true or false", "Grant (true) or revoke (false) this permission", required = true)),
            "setPermissions(camera = true)",
        ),
        DsCommandDoc("setAirplaneMode", "Turn airplane mode on or off", "Device", "true or false", example = "setAirplaneMode(true)"),
        DsCommandDoc(
            "setOrientation", "Rotate the device", "Device", "orientation", example = "setOrientation(landscape)",
            values = listOf("portrait", "landscape"),
        ),
        DsCommandDoc("use", "Take parameter values from a profile", "Data", "profile", example = "use(@profile.prod)"),
        DsCommandDoc("val", "Declare a named value", "Flow", example = "val name = \"Ann\""),
        DsCommandDoc("if", "Run steps only when the condition holds", "Flow", "condition", example = "if (visible(\"Promo\")) {\n    tap(\"Close\")\n}"),
        DsCommandDoc(
            "retry", "Run the steps again when they fail", "Flow", null,
            listOf(DsOptionDoc("times", "whole number", "How many attempts", default = "3")),
            "retry {\n    tap(\"Sync\")\n}",
        ),
        DsCommandDoc("forEach", "Run the steps once for each value", "Flow", "list of text", example = "forEach(\"a\", \"b\") {\n    tap(\"Next\")\n}"),
        DsCommandDoc("onComplete", "Steps that run after the flow, whatever its result", "Flow", example = "onComplete {\n    stopApp(\"com.shop\")\n}"),
    )

    /**
     * builtins() sets each entry's flag from whether its args start with a quote. The text, id,
     * testTag, contentDescription and xpath selectors are written as calls. index, the position
     * members and enabled (whose args are empty) become modifiers; for example, below turns into
     * Builtin("below", true, "element", ...). builtins() maps every entry, xpath included, and
     * appends point. ValueSuggestions.kindOf gives a value kind to only three of these names:
     * text, id and testTag.
     */
    private val members = listOf(
        MemberDoc("text", "\"text\"", "Element showing this text"),
        MemberDoc("id", "\"text\"", "Element with this resource or accessibility id"),
        MemberDoc("testTag", "\"text\"", "Element with this test tag"),
        MemberDoc("contentDescription", "\"text\"", "Element with this content description"),
        MemberDoc("xpath", "\"text\"", "Element found by a raw XPath query", visible = false),
        MemberDoc("index", "0", "The n-th match, counted from 0"),
        MemberDoc("below", "element", "Match lying below this element"),
        MemberDoc("above", "element", "Match lying above this element"),
        MemberDoc("leftOf", "element", "Match lying left of this element"),
        MemberDoc("rightOf", "element", "Match lying right of this element"),
        MemberDoc("inside", "element", "Match inside this element"),
        MemberDoc("enabled", "", "Match only when enabled"),
    )

    /** Selector and chain members offered after `.` and inside element arguments. */
    fun args(): List<MemberDoc> = members

    /**
     * Signature and hover entries for non-command calls: selectors taking a quoted value are written
     * as calls (`id("login")`), the other members chain as modifiers (`.below("Title")`).
     */
    fun builtins(): List<Builtin> =
        members.map { Builtin(it.name, !it.args.startsWith("\""), it.args, it.description) } +
            Builtin("point", false, "x, y", "A point on screen, in pixels or percent: point(50%, 20%)")

    /** Old command names and what they are called now. */
    fun renamedNames(): Map<String, String> = mapOf(
        "tapOn" to "tap",
        "inputText" to "type",
        "launch" to "launchApp",
        "scrollUntilVisible" to "scrollTo",
        "pressBack" to "back",
        "sleep" to "wait",
    )
}
