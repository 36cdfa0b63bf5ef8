/*
 * Holds the profile list, the optional active profile and an optional scroll position.
 */
package editor

class EditorTabState(
    val items: List<ParamProfile>,
    val active: ParamProfile?,
    val layout: EditorScrollPosition?
)
