package editor

/** One step of the structure outline; [line] is 0-based. */
data class DsOutlineEntry(val key: String, val detail: String?, val depth: Int, val line: Int)
