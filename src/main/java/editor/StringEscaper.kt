/*
 * Builds an escaped copy of the text one character at a time. It replaces backslash, quote,
 * dollar, newline and tab with backslash sequences and asks AtSignRule about each @.
 */
package editor

/**
 * Escapes inserted text for double-quoted DS string literals.
 * Delegates @-rule decisions to [AtSignRule].
 */
object StringEscaper {

    fun escape(text: String): String =
        buildString {
            for (i in text.indices) {
                val ch = text[i]
                when (ch) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '$' -> append("\\\$")
                    '\n' -> append("\\n")
                    '\t' -> append("\\t")
                    '@' -> {
                        // The rule receives the full text and the index of the @, not just the
                        // character itself.
                        if (AtSignRule.needsEscape(text, i)) append("\\@") else append(ch)
                    }
                    else -> append(ch)
                }
            }
        }
}
