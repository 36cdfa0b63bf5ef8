package editor

/** Prefix ranking for completion items and closest-name lookup for quick fixes. */
object FuzzyMatcher {

    /**
     * Keeps the items whose label (without a leading `"`, `@`, `$` or `.`) holds [prefix] as a
     * case-insensitive subsequence, best first: exact-case prefix, prefix, camel humps, a
     * subsequence from the first letter, substring, then any subsequence. The sort is stable, and
     * an empty prefix keeps everything in order.
     */
    fun rankMatches(items: List<CompletionItem>, prefix: String): List<CompletionItem> {
        if (prefix.isEmpty()) return items
        return items.mapNotNull { item -> tier(item.label.trimStart('"', '@', '$', '.'), prefix)?.let { item to it } }
            .sortedBy { it.second }
            .map { it.first }
    }

    private fun tier(label: String, prefix: String): Int? = when {
        label.startsWith(prefix) -> 0
        label.startsWith(prefix, ignoreCase = true) -> 1
        humps(label).startsWith(prefix, ignoreCase = true) -> 2
        !isSubsequence(prefix.lowercase(), label.lowercase()) -> null
        label.first().equals(prefix.first(), ignoreCase = true) -> 3
        label.contains(prefix, ignoreCase = true) -> 4
        else -> 5
    }

    /** The first letter and each hump start: `launchApp` gives `lA`, `app_id` gives `ai`. */
    private fun humps(label: String): String = buildString {
        label.forEachIndexed { i, c ->
            val prev = label.getOrNull(i - 1)
            if (i == 0 || c.isUpperCase() || (c.isLetterOrDigit() && prev != null && !prev.isLetterOrDigit())) append(c)
        }
    }

    private fun isSubsequence(needle: String, hay: String): Boolean {
        var i = 0
        for (c in hay) if (i < needle.length && needle[i] == c) i++
        return i == needle.length
    }

    /**
     * Up to three [candidates] close to [word] (case-insensitive edit distance, a swap of two
     * neighbours counting as one edit, at most max(2, length / 3)), nearest first, then by name.
     * The word itself is never returned.
     */
    fun closestMatches(word: String, candidates: Collection<String>): List<String> {
        val limit = maxOf(2, word.length / 3)
        return candidates.asSequence()
            .filter { it != word }
            .map { it to distance(word.lowercase(), it.lowercase()) }
            .filter { it.second <= limit }
            .sortedWith(compareBy({ it.second }, { it.first }))
            .map { it.first }
            .distinct()
            .take(3)
            .toList()
    }

    /** Optimal string alignment distance. */
    private fun distance(a: String, b: String): Int {
        val d = Array(a.length + 1) { IntArray(b.length + 1) }
        for (i in 0..a.length) d[i][0] = i
        for (j in 0..b.length) d[0][j] = j
        for (i in 1..a.length) {
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
            }
        }
        return d[a.length][b.length]
    }
}
