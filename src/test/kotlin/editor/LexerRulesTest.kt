/*
 * Tests the lexer and the highlighter. SyntaxParser.parse splits the text into kinded tokens and
 * comment ranges, and highlight turns the parse into an AnnotatedString whose span styles colour
 * each role. The colour set here gives each asserted role its own value, so a span's colour shows
 * which role the highlighter chose.
 */
package editor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import org.junit.Assert.assertEquals
import org.junit.Test

class LexerRulesTest {
    /**
     * Roles that are never asserted share Gray or Red, and every role that is checked has a
     * distinct colour.
     */
    val colors = CodeSyntaxColors(
        comment = Color(0xFF000001), key = Color(0xFF000002), command = Color(0xFF000003),
        keyword = Color(0xFF000004), string = Color(0xFF000005), number = Color(0xFF000006),
        bool = Color(0xFF000007), appId = Color(0xFF000008), separator = Color(0xFF000009),
        placeholder = Color(0xFF00000A), profileRef = Color(0xFF00000B), bracketMatch = Color.Gray,
        findMatch = Color.Gray, findCurrent = Color.Gray, error = Color.Red, warning = Color.Red, info = Color.Red,
    )

    @Test
    fun eachKindOfWordGetsItsColour() {
        val s = "val n = 42 // note\n" +
            "launchApp(\"com \$n @user \\\$x \\@y\", login = @pw)\n" +
            "if (visible(\"a\") == true) {\n    tap(text(\"b\"))\n}\n" +
            "payments.pay(x: 1)\nfun go() {}\n"
        val styled = highlight(s, SyntaxParser.parse(s), colors)
        // Returns the style of the last span covering the word's first character, so a later,
        // nested span wins.
        fun at(word: String, from: Int = 0) = s.indexOf(word, from).let { i ->
            styled.spanStyles.lastOrNull { i >= it.start && i < it.end }?.item
        }
        assertEquals(colors.keyword, at("val")?.color)
        // A plain name gets no colour.
        assertEquals(null, at("n =")?.color)
        assertEquals(colors.number, at("42")?.color)
        assertEquals(colors.comment, at("// note")?.color)
        assertEquals(colors.command, at("launchApp")?.color)
        assertEquals(colors.string, at("com")?.color)
        assertEquals(colors.placeholder, at("\$n")?.color)
        // A profile reference is drawn bold as well as in its own colour.
        assertEquals(FontWeight.Bold, at("@user")?.fontWeight)
        assertEquals(colors.profileRef, at("@user")?.color)
        assertEquals(colors.string, at("\$x")?.color) // escaped: plain string
        // An escaped @ also stays plain string.
        assertEquals(colors.string, at("@y")?.color)
        assertEquals(colors.profileRef, at("@pw")?.color)
        assertEquals(colors.keyword, at("if")?.color)
        // visible and text inside a condition take the appId colour, as does a declared function
        // name.
        assertEquals(colors.appId, at("visible")?.color)
        assertEquals(colors.separator, at("==")?.color)
        assertEquals(colors.bool, at("true")?.color)
        assertEquals(colors.command, at("tap")?.color)
        assertEquals(colors.appId, at("text(")?.color)
        // A call after a dot and a named argument take the key colour.
        assertEquals(colors.key, at("pay(")?.color)
        assertEquals(colors.key, at("x:")?.color)
        assertEquals(colors.appId, at("go")?.color)
    }

    @Test
    fun lexerKeepsStringsCommentsAndNumbersWhole() {
        val s = "tap(\"a\\\"b(\") /* c\nd */ 0x1F 1.5 2.x \${a b} \$v\ntype(\"open\n"
        val parsed = SyntaxParser.parse(s)
        val kinds = parsed.tokens.map { it.kind to it.text }
        // The escaped quote and the ( inside the string stay in one STRING token.
        assertEquals(TokenKind.STRING to "\"a\\\"b(\"", kinds[2])
        assertEquals(TokenKind.BLOCK_COMMENT to "/* c\nd */", kinds[4])
        // 2.x splits into NUMBER 2 and a DOT, since no digit follows the dot.
        assertEquals(
            listOf(TokenKind.NUMBER to "0x1F", TokenKind.NUMBER to "1.5", TokenKind.NUMBER to "2", TokenKind.DOT to "."),
            kinds.subList(5, 9),
        )
        // ${...} is one VARIABLE token even with a space inside.
        assertEquals(TokenKind.VARIABLE to "\${a b}", kinds[10])
        assertEquals(TokenKind.VARIABLE to "\$v", kinds[11])
        // comments holds the block comment's character range, line break included.
        assertEquals(listOf(s.indexOf("/*") until s.indexOf("*/") + 2), parsed.comments)
        // An unclosed string stops at the end of its line; the line numbers here count from 1.
        val open = parsed.tokens.last { it.kind == TokenKind.STRING }
        assertEquals("\"open" to 3, open.text to open.line) // ends at the line end
    }
}
