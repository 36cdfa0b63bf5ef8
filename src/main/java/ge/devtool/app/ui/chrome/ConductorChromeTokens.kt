/*
 * Each getter reads its field from the palette supplied through LocalChromePalette, so chrome code
 * follows whichever palette the nearest provider sets. Because the getters are composable, they
 * can only be read during composition.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/** The current theme's chrome colours, read from [LocalChromePalette]. */
object ConductorChromeTokens {
    val isLight: Boolean @Composable @ReadOnlyComposable get() = LocalChromePalette.current.isLight
    /**
     * Both palettes shown here set this to false, so it is read separately from isLight rather
     * than derived from it.
     */
    val isDarkMode: Boolean @Composable @ReadOnlyComposable get() = LocalChromePalette.current.isDarkMode
    val background: Color @Composable @ReadOnlyComposable get() = LocalChromePalette.current.background
    val bg1: Color @Composable @ReadOnlyComposable get() = LocalChromePalette.current.bg1
    val text: Color @Composable @ReadOnlyComposable get() = LocalChromePalette.current.text
    val textMuted: Color @Composable @ReadOnlyComposable get() = LocalChromePalette.current.textMuted
    val textDim: Color @Composable @ReadOnlyComposable get() = LocalChromePalette.current.textDim
    val border: Color @Composable @ReadOnlyComposable get() = LocalChromePalette.current.border
}
