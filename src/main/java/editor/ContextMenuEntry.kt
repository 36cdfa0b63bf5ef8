package editor

import androidx.compose.ui.graphics.vector.ImageVector

/** One row of a context menu: an action (possibly opening a submenu) or a separator line. */
sealed interface ContextMenuEntry {
    /** Greyed out and inert when not [enabled]; with a [submenu] it opens that list on hover. */
    data class Item(
        val label: String,
        val icon: ImageVector? = null,
        val shortcut: String? = null,
        val enabled: Boolean = true,
        val onClick: () -> Unit = {},
        val submenu: List<ContextMenuEntry>? = null,
    ) : ContextMenuEntry

    /**
     * Drawn as a 1 dp rule with vertical padding. It takes no clicks and has no hover state.
     */
    data object Separator : ContextMenuEntry
}
