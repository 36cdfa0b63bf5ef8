package ge.devtool.app.ui.chrome

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The chrome colours one theme draws with. [isLight] tells a light background from a dark one;
 * [isDarkMode] switches the editor to its neutral palette (plain cursor, Xcode-like syntax colours)
 * instead of the brand one.
 */
data class ChromePalette(
    val isLight: Boolean,
    val isDarkMode: Boolean,
    val background: Color,
    val bg1: Color,
    val text: Color,
    val textMuted: Color,
    val textDim: Color,
    val border: Color,
)

/** Light theme: white editor, grey popups. */
val LightChromePalette = ChromePalette(
    isLight = true,
    isDarkMode = false,
    background = Color(0xFFFFFFFF),
    bg1 = Color(0xFFF6F7F9),
    text = Color(0xFF1F2328),
    textMuted = Color(0xFF8C959F),
    textDim = Color(0xFF59636E),
    border = Color(0xFFD0D7DE),
)

/** Dark theme: charcoal editor, slightly lighter popups. */
val DarkChromePalette = ChromePalette(
    isLight = false,
    isDarkMode = false,
    background = Color(0xFF1E1F22),
    bg1 = Color(0xFF2B2D30),
    text = Color(0xFFDFE1E5),
    textMuted = Color(0xFF6F737A),
    textDim = Color(0xFF9DA0A8),
    border = Color(0xFF393B40),
)

/** The palette [ConductorChromeTokens] reads; light unless the host provides another. */
val LocalChromePalette: ProvidableCompositionLocal<ChromePalette> = staticCompositionLocalOf { LightChromePalette }
