/*
 * Exercises ReplaceResolver.resolve, which renames a FunctionDoc across a map of file texts and
 * answers either ReplaceResult.Text with a refusal message or ReplaceResult.Values with the
 * rewritten files. It also exercises FunctionLookup, which finds the function named at a text
 * offset and lists a function's calls. All of it works from the same catalog and files map, in
 * which pay belongs to the payments scope. The files mix real calls with lookalikes in strings and
 * comments, so each case shows what is skipped.
 */
package editor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RenameRulesTest {
    private val login = FunctionDoc("login", null, emptyList(), "auth.flow", 2)
    private val logout = FunctionDoc("logout", null, emptyList(), "auth.flow", 5)
    /**
     * Unlike login and logout, pay carries the "payments" scope.
     */
    private val pay = FunctionDoc("pay", "payments", emptyList(), "payments.flow", 2)
    private val catalog = EditorSettings(listOf(login, logout, pay))
    /**
     * auth.flow has `login(` inside a string and main.flow has it inside a comment; both must
     * survive a rename and be skipped by lookup.
     */
    private val files = mapOf(
        "auth.flow" to "// Sign in\nfun login() {\n    tap(\"login(\")\n}\nfun logout() {\n}\n",
        "main.flow" to "login() // login( again\npayments.pay(\"Visa\")\nlogin()\n",
        "payments.flow" to "scope = payments\nfun pay(method: String) {\n    tap(method)\n}\npay(\"x\")\n",
    )

    private fun rename(fn: FunctionDoc, name: String) = ReplaceResolver.resolve(fn, name, files, catalog)

    @Test
    fun badNamesAreRefusedWithAMessage() {
        assertEquals(ReplaceResult.Text("Enter a name."), rename(login, ""))
        assertEquals(ReplaceResult.Text("\"sign in\" is not a valid function name."), rename(login, "sign in"))
        assertEquals(ReplaceResult.Text("\"1x\" is not a valid function name."), rename(login, "1x"))
        assertEquals(ReplaceResult.Text("logout already exists in 'auth.flow'."), rename(login, "logout"))
        // Renaming to the current name is not refused; it gives an empty change set.
        assertEquals(ReplaceResult.Values(emptyMap()), rename(login, "login"))
    }

    @Test
    fun renameRewritesTheDeclarationAndCallsButNotStringsOrComments() {
        assertEquals(ReplaceResult.Values(mapOf(
            "auth.flow" to "// Sign in\nfun signIn() {\n    tap(\"login(\")\n}\nfun logout() {\n}\n",
            "main.flow" to "signIn() // login( again\npayments.pay(\"Visa\")\nsignIn()\n",
        )), rename(login, "signIn"))
        // A scope's function: `scope.name(` elsewhere and plain `name(` in its own unit; a name
        // taken only at top level does not clash with it.
        assertEquals(ReplaceResult.Values(mapOf(
            "main.flow" to "login() // login( again\npayments.charge(\"Visa\")\nlogin()\n",
            "payments.flow" to "scope = payments\nfun charge(method: String) {\n    tap(method)\n}\ncharge(\"x\")\n",
        )), rename(pay, "charge"))
        // pay sits in a scope, so logout, taken only at top level, does not clash and the rename
        // goes ahead.
        assertEquals(ReplaceResult.Values::class, rename(pay, "logout")::class)
    }

    @Test
    fun theFunctionAtTheCaretIsACallOrDeclarationName() {
        val main = files.getValue("main.flow")
        // Offset 2 is inside the first `login`, and offset 5 is just after the name, before its
        // `(`; both resolve to login.
        assertEquals(login, FunctionLookup.find(main, 2, catalog))
        assertEquals(login, FunctionLookup.find(main, 5, catalog))
        assertEquals(pay, FunctionLookup.find(main, main.indexOf("pay("), catalog))
        // Offset 17 falls inside the name of `fun login()` in auth.flow, so a declaration name
        // counts too.
        assertEquals(login, FunctionLookup.find(files.getValue("auth.flow"), 17, catalog))
        // The same text inside a comment gives no function.
        assertNull(FunctionLookup.find(main, main.indexOf("login( again") + 1, catalog))
        // A bare name without `(` is not a call.
        assertNull(FunctionLookup.find("login\n", 2, catalog))
        // A scope prefix other than payments does not match pay.
        assertNull(FunctionLookup.find("other.pay(\"x\")\n", 7, catalog))
        // Calls are reported with 1-based lines and only from main.flow; the declaration and the
        // string in auth.flow are not calls.
        assertEquals(listOf("main.flow" to 1, "main.flow" to 3),
            FunctionLookup.findCalls(login, files, catalog).map { it.key to it.line })
    }
}
