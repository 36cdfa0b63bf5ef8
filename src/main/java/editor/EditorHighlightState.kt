/*
 * Holds two lists of line spans together with a set of selected ids.
 */
package editor

class EditorHighlightState(
    val primaryItems: List<LineSpan>,
    val secondaryItems: List<LineSpan>,
    val selectedIds: Set<Int>
)
