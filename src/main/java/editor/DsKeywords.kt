package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog
import ge.devtool.app.e2e.engine.ds.MemberDoc

/** Fixed name sets of the DS language that completion, signatures and highlighting share. */
object DsKeywords {
    /** Query functions whose argument is an element. */
    val ELEMENT_QUERIES: Set<String> = setOf("visible", "notVisible", "textOf", "numberOf")

    /** Chain members that take an element, such as `.below("Title")`. */
    val elementFunctions: Set<String> by lazy { DsCatalog.args().filter { it.args == "element" }.mapTo(LinkedHashSet()) { it.name } }

    /** Calls whose argument is a condition. */
    val conditionKeywords: Set<String> = setOf("if")

    /** Option names whose value is an app id. */
    val appIdKeys: Set<String> = setOf("appId", "androidAppId", "iosAppId")

    /** Commands whose subject is an app id. */
    val appCommands: Set<String> = setOf("launchApp", "stopApp", "clearAppData", "uninstallApp")

    /** Members of `file("…")`. */
    val FILE_METHODS: List<MemberDoc> = listOf(
        MemberDoc("exists", "", "Whether the file is there"),
    )

    /** Members of `read("…")`. */
    val FILE_MEMBERS: List<MemberDoc> = listOf(
        MemberDoc("contains", "\"text\"", "Whether the file's text holds this text"),
        MemberDoc("equals", "\"text\"", "Whether the file's text is exactly this text"),
    )

    /** Value functions for conditions and arguments (no modifier form). */
    val queryFunctions: List<QueryFunction> = listOf(
        QueryFunction("visible", "element", "Whether the element is on screen"),
        QueryFunction("notVisible", "element", "Whether the element is not on screen"),
        QueryFunction("textOf", "element", "The element's text"),
        QueryFunction("numberOf", "element", "The number in the element's text"),
        QueryFunction("permission", "permission", "A permission's state: allowed or denied"),
        QueryFunction("file", "\"path\"", "A file of the app, e.g. file(\"a.db\").exists()"),
        QueryFunction("read", "\"path\"", "The text of a file of the app"),
        QueryFunction("date", "\"dd/MM/yyyy\"", "The date now in this format"),
        QueryFunction("day", "", "Today's day of the month"),
        QueryFunction("month", "", "This month's number"),
        QueryFunction("year", "", "This year"),
        QueryFunction("randomEmail", "", "A random email address"),
        QueryFunction("randomName", "", "A random person's name"),
        QueryFunction("randomNumber", "", "A random number"),
        QueryFunction("randomText", "", "Random text"),
    )
}
