/*
 * Keeps one undo history per key in a map shared by all callers, and holds the object's lock while
 * stateFor runs. stateFor creates and caches a history seeded with the value, or reuses the cached
 * one and records the value if its text differs. A null key gets a fresh history that is never
 * cached.
 */
package editor

import androidx.compose.ui.text.input.TextFieldValue

internal object TextUndoCache {
    /**
     * With access order true, each get or put marks a key as recent, so removeEldestEntry drops
     * the least recently used history once more than 50 are held.
     */
    private val cache = object : LinkedHashMap<Any, UndoHistory>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any, UndoHistory>): Boolean =
            size > 50
    }

    @Synchronized
    fun stateFor(key: Any?, value: TextFieldValue): UndoHistory {
        if (key == null) {
            return UndoHistory().apply { reset(value) }
        }

        val existing = cache[key]
        if (existing == null) {
            val created = UndoHistory().apply { reset(value) }
            cache[key] = created
            trimCache(key)
            return created
        }

        val current = existing.currentText()
        if (current != value.text) {
            // Recorded with coalescing off, so a text change from outside becomes its own undo
            // step rather than merging.
            existing.push(value, coalesceWindow = false)
        }

        trimCache(key)
        return existing
    }

    // Drops least recently used histories, except the one for lastKey, while the total stored text is too large.
    private fun trimCache(lastKey: Any?) {
        var totalChars = cache.values.sumOf { it.totalLength() }
        val iterator = cache.entries.iterator()
        // The limit is 20,000,000 chars summed over both stacks of every history; iteration starts
        // at the least recently used entry.
        while (totalChars > 20_000_000L && iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key == lastKey) continue
            totalChars -= entry.value.totalLength()
            iterator.remove()
        }
    }
}
