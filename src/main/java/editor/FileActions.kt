/*
 * Holds the file an editor shows and the callbacks for its context-menu file entries.
 */
package editor

import java.io.File

class FileActions(
    val file: File,
    val openFileAction: (File) -> Unit,
    val terminalAction: (() -> Unit)?,
    val showHistoryAction: () -> Unit,
    val gitHistoryAction: (() -> Unit)?,
)
