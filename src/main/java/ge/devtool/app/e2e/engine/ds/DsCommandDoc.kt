package ge.devtool.app.e2e.engine.ds

/**
 * One DS statement command. [subject] is the prose type of its positional argument (null: none);
 * [values] are the fixed values that argument takes; [example] is "" when there is none.
 */
data class DsCommandDoc(
    val name: String,
    val description: String,
    val category: String,
    val subject: String? = null,
    val options: List<DsOptionDoc> = emptyList(),
    val example: String = "",
    val values: List<String> = emptyList(),
) {
    /** The subject's parameter name for hints (`app id` gives `appId`); null when the subject is no short plain name. */
    fun displayLabel(): String? {
        // A null subject, or one with an empty or non-letter word such as `element or point(x,
        // y)`, gives no label. A double space counts as an empty word.
        val words = subject?.split(' ')?.takeIf { w -> w.all { it.isNotEmpty() && it.all(Char::isLetter) } } ?: return null
        // Three or more words, or an `a or b` choice, is not one parameter name.
        if (words.size > 2 || "or" in words) return null
        // The first word is kept as it stands and later words are capitalised. For example, `app
        // id` becomes `app` + `Id`, giving `appId`.
        return words.first() + words.drop(1).joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
    }
}
