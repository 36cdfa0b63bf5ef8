/*
 * Checks the find and replace functions on fixed strings. findRanges returns index ranges for
 * literal or regex patterns under the case and whole-word options. replaceRanges and replaceRange
 * rewrite the matched ranges, expanding group references only in regex mode.
 */
package editor

import org.junit.Assert.assertEquals
import org.junit.Test

class FindRulesTest {
    /**
     * Holds tap in lower, title and upper case, inside tapAll and after an underscore, so each
     * option drops a different set.
     */
    private val text = "tap(\"Tap\")\ntapAll()\nmy_tap(TAP)\n"

    private fun find(pattern: String, matchCase: Boolean = false, wholeWord: Boolean = false, regex: Boolean = false) =
        findRanges(text, pattern, FindOptions(matchCase, regex, wholeWord)).map { text.substring(it) + "@" + it.first }

    @Test
    fun literalSearchHonoursCaseAndWholeWords() {
        assertEquals(listOf("tap@0", "Tap@5", "tap@11", "tap@23", "TAP@27"), find("tap"))
        assertEquals(listOf("tap@0", "tap@11", "tap@23"), find("tap", matchCase = true))
        // Whole word drops tapAll and my_tap, because a letter or an underscore touches the match.
        assertEquals(listOf("tap@0", "Tap@5", "TAP@27"), find("tap", wholeWord = true))
        assertEquals(emptyList<String>(), find(""))
        // Matches do not overlap: aaa yields only the aa at 0.
        assertEquals(listOf("aa@0"), findRanges("aaa", "aa", FindOptions()).map { "aaa".substring(it) + "@" + it.first })
    }

    @Test
    fun regexSearchKeepsAlternationInsideWordBoundsAndDropsBadPatterns() {
        assertEquals(listOf("tap@0", "Tap@5", "tapAll@11", "tap@23", "TAP@27"), find("t\\w+", regex = true))
        // The word bounds wrap the whole alternation, so tapAll counts as a whole word while
        // my_tap still fails.
        assertEquals(listOf("tap@0", "Tap@5", "tapAll@11", "TAP@27"), find("tap|tapAll", wholeWord = true, regex = true))
        // An invalid pattern and a pattern that can match empty text both give no matches.
        assertEquals(emptyList<String>(), find("tap(", regex = true))
        assertEquals(emptyList<String>(), find("x*", regex = true))
    }

    @Test
    fun replaceExpandsGroupsAndEscapesOnlyInRegexMode() {
        val regex = FindOptions(regex = true)
        val source = "tap(\"a\") tap(\"b\")"
        val calls = findRanges(source, "tap\\(\"(\\w)\"\\)", regex)
        assertEquals("press(a)\\n press(b)\\n".replace("\\n", "\n"),
            replaceRanges(source, calls, "press($1)\\n", "tap\\(\"(\\w)\"\\)", regex))
        // With regex off, $1 stays literal.
        assertEquals("x$1 x$1", replaceRanges("ab ab", findRanges("ab ab", "ab", FindOptions()), "x$1", "ab", FindOptions()))
        // $9 names no group, so it stays as written, while $0 expands to the whole match.
        assertEquals("\$9-a", replaceRange("a", 0..0, "\$9-$0", "a", regex))
        assertEquals("{b}", replaceRange("ab", 0..1, "{\${second}}", "(?<first>a)(?<second>b)", regex))
    }
}
