package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

import ge.devtool.app.ui.chrome.ConductorChromeTokens

/** Diagnostic colours: red errors, amber warnings, blue infos, each tuned to the theme. */
object SeverityColors {
    /**
     * Reuses the editor's fail colour, so errors follow EditorColors rather than their own light
     * and dark pair.
     */
    val error: Color @Composable @ReadOnlyComposable get() = EditorColors.failColor
    /**
     * The darker shade is used on the light theme and the lighter one on the dark theme; info
     * below follows the same rule.
     */
    val warning: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFFB45309) else Color(0xFFF59E0B)
    val info: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFF1D4ED8) else Color(0xFF60A5FA)
}
