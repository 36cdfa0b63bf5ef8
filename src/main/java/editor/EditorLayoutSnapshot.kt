/*
 * Holds per-line labels, indices, an index map, the visible set and offsets, tagged with a
 * version.
 */
package editor

class EditorLayoutSnapshot(
    val labels: List<String>,
    val lineIndices: List<Int>,
    val indexMap: Map<Int, Int>,
    val visibleSet: Set<Int>,
    val offsets: List<Int>,
    val version: Int
) {
    /**
     * Derived from lineIndices, so it matches that list's size.
     */
    val count: Int get() = lineIndices.size
}
