package editor

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// Supplies the file actions for a given editor context; none by default.
internal val fileActionsLocal: ProvidableCompositionLocal<(Any) -> FileActions?> =
    staticCompositionLocalOf { { null } }

/**
 * Matched case-insensitively; a missing os.name property counts as not Mac.
 */
internal val isMac = (System.getProperty("os.name") ?: "").startsWith("Mac", true)

/**
 * The label names the platform's file browser, with a generic name for any other OS.
 */
internal fun fileManagerName(osName: String = System.getProperty("os.name") ?: ""): String = when {
    osName.startsWith("Mac", true) -> "Finder"
    osName.startsWith("Windows", true) -> "Explorer"
    else -> "File Manager"
}
