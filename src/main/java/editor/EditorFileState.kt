package editor

/**
 * The project's units as the host holds them; [onRename] stores a unit's rewritten source after a
 * rename that reaches beyond the open unit.
 */
class EditorFileState(
    val files: List<EditorUnit>,
    val onRename: (id: String, newSource: String) -> Unit,
)
