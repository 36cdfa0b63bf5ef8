package editor

/** When an `@` in string text would be read as a parameter reference and so must be written `\@`. */
object AtSignRule {
    /**
     * True when `text[index]` is an `@` that starts a reference: not glued to a word char, `-` or
     * `.` before it, and followed by a letter or `_`. So `a@b.com` and a lone `@` stay as they are.
     */
    fun needsEscape(text: String, index: Int): Boolean {
        if (text.getOrNull(index) != '@') return false
        val before = text.getOrNull(index - 1)
        if (before != null && (before.isLetterOrDigit() || before == '_' || before == '-' || before == '.')) return false
        // A trailing `@` has nothing after it to name, so it stays as is.
        val after = text.getOrNull(index + 1) ?: return false
        // A digit cannot start a reference, so `@1` stays as is.
        return after.isLetter() || after == '_'
    }
}
