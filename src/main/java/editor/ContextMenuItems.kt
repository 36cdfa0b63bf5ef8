/*
 * Builds the editor's right-click menu entries and shows them in a popup. ContextMenu takes copy
 * and paste from the text manager that EditorContextMenu last recorded and the file actions from
 * its lambda. It passes them to buildContextMenuItems and gives the resulting list to
 * ContextMenuPopup. Copy and Paste are always added; the file section, with its Open In submenu
 * from buildFileMenuItems, is added only when file actions exist.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.uiId

/**
 * A null copy or paste action still produces its item, but disabled, and its click does nothing.
 */
internal fun buildContextMenuItems(
    copyAction: (() -> Unit)?,
    pasteAction: (() -> Unit)?,
    fileActions: FileActions?,
): List<ContextMenuEntry> = buildList {
    // On macOS the shortcuts read "⌘C" and "⌘V"; elsewhere they read "Ctrl+C" and "Ctrl+V".
    val mod = if (isMac) "⌘" else "Ctrl+"
    add(ContextMenuEntry.Item(
        label = "Copy", icon = ConductorIcons.copy, shortcut = "${mod}C",
        enabled = copyAction != null, onClick = { copyAction?.invoke() },
    ))
    add(ContextMenuEntry.Item(
        label = "Paste", icon = ConductorIcons.paste, shortcut = "${mod}V",
        enabled = pasteAction != null, onClick = { pasteAction?.invoke() },
    ))
    if (fileActions != null) {
        add(ContextMenuEntry.Separator)
        add(ContextMenuEntry.Item(
            label = "Open In", icon = ConductorIcons.openTab,
            submenu = buildFileMenuItems(fileActions),
        ))
        add(ContextMenuEntry.Separator)
        add(ContextMenuEntry.Item(
            label = "Local History", icon = ConductorIcons.clock,
            submenu = listOf(
                ContextMenuEntry.Item(
                    label = "Show History",
                    onClick = fileActions.showHistoryAction,
                ),
            ),
        ))
        // The Git entry appears only when a git history action is supplied, while Local History
        // always appears in the file section.
        fileActions.gitHistoryAction?.let { gitHistoryAction ->
            add(ContextMenuEntry.Item(
                label = "Git", icon = ConductorIcons.git,
                submenu = listOf(
                    ContextMenuEntry.Item(
                        label = "Show History",
                        onClick = gitHistoryAction,
                    ),
                ),
            ))
        }
    }
}

/**
 * The first entry's label comes from fileManagerName, so it reads "Explorer" on Windows, and
 * clicking it opens fileActions.file; Terminal is added only when terminalAction is non-null.
 */
private fun buildFileMenuItems(fileActions: FileActions): List<ContextMenuEntry> = buildList {
    add(ContextMenuEntry.Item(
        label = fileManagerName(),
        icon = ConductorIcons.folder,
        onClick = { fileActions.openFileAction(fileActions.file) },
    ))
    fileActions.terminalAction?.let {
        add(ContextMenuEntry.Item(
            label = "Terminal", icon = ConductorIcons.terminal, onClick = it,
        ))
    }
}

@Composable
internal fun ContextMenu(
    editorContextMenu: EditorContextMenu,
    fileActions: () -> FileActions?,
    offset: IntOffset,
    onDismiss: () -> Unit,
) {
    // Items are rebuilt only when the menu id changes.
    val items = remember(offset) {
        // The text manager and fileActions() are read only when this block runs, so a null manager
        // at that moment leaves Copy and Paste disabled until the offset changes.
        val tm = editorContextMenu.textManager
        buildContextMenuItems(
            copyAction = tm?.copy,
            pasteAction = tm?.paste,
            fileActions = fileActions(),
        )
    }
    // The offset places the popup; it is the same key that controls when items
    // are rebuilt.
    ContextMenuPopup(
        items = items,
        offset = offset,
        onDismiss = onDismiss,
        modifier = Modifier.uiId("editor.contextMenu"),
    )
}
