/*
 * Gives the editor's colours as composable getters over the chrome tokens. The first group passes
 * chrome tokens straight through. The syntax and highlight getters pick one of two fixed colours
 * by isLight, and cursorColor and selBg also look at isDarkMode. Nothing is stored: every read
 * asks the tokens again, so a palette change shows at the next composition.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

import ge.devtool.app.ui.chrome.ConductorChromeTokens

/**
 * Each getter is a read-only composable, so it can be read during composition without adding
 * groups of its own. Most values switch on the isLight token.
 */
object EditorColors {
    /**
     * editorBg and gutterBg both read the background token, so the gutter has no band of its own.
     */
    val editorBg: Color @Composable @ReadOnlyComposable get() = ConductorChromeTokens.background
    val gutterBg: Color @Composable @ReadOnlyComposable get() = ConductorChromeTokens.background
    val popupBg: Color @Composable @ReadOnlyComposable get() = ConductorChromeTokens.bg1
    val gutterFg: Color @Composable @ReadOnlyComposable get() = ConductorChromeTokens.textMuted
    val gutterLine: Color @Composable @ReadOnlyComposable get() = ConductorChromeTokens.border
    val defaultFg: Color @Composable @ReadOnlyComposable get() = ConductorChromeTokens.text
    val mutedFg: Color @Composable @ReadOnlyComposable get() = ConductorChromeTokens.textDim

    /**
     * ColorSchemes uses these syntax colours when isDarkMode is false. numColor and boolColor
     * return the same pair, so numbers and booleans are drawn alike.
     */
    val commentColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFF6B7280) else Color(0xFF8B9099)
    val keyColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFF5B6CFF) else Color(0xFF818CF8)
    val cmdColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFF0070C9) else Color(0xFF4FC1FF)
    val strColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFF8C5A2B) else Color(0xFFC9A878)
    val numColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFF2D7A6B) else Color(0xFF6EE7B7)
    val boolColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFF2D7A6B) else Color(0xFF6EE7B7)
    val appIdColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFF7E22CE) else Color(0xFFC084FC)
    val sepColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFFB5B5BA) else Color(0xFF5B5B62)
    val placeholderColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFFB58900) else Color(0xFFFFD602)
    val profileRefColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFF059669) else Color(0xFF34D399)

    /**
     * Two levels: isDarkMode chooses which pair applies, and isLight chooses within that pair.
     */
    val cursorColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isDarkMode) {
            if (ConductorChromeTokens.isLight) Color(0xFF000000) else Color(0xFFFFFFFF)
        } else {
            if (ConductorChromeTokens.isLight) Color(0xFF15803D) else Color(0xFF22C55E)
        }

    /**
     * The combined case must come first. If isDarkMode alone were checked first, a light palette
     * in dark mode would get the dark selection colour.
     */
    val selBg: Color @Composable @ReadOnlyComposable
        get() = when {
            ConductorChromeTokens.isDarkMode && ConductorChromeTokens.isLight -> Color(0x80A4CDFF)
            ConductorChromeTokens.isDarkMode -> Color(0x99515B70)
            else -> Color(0x4027A0D8)
        }
    /**
     * CodeEditor passes selHandle and selBg as the handle and background of its text selection
     * colours.
     */
    val selHandle: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFF1F70A0) else Color(0xFF27A0D8)
    /**
     * ColorSchemes maps these two to findMatch and findCurrent in its default scheme.
     */
    val findMatchBg: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0x66B0B4BB) else Color(0x66515C6A)
    val findCurrentBg: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0x99E0A24A) else Color(0x99CC8400)

    /** A faint wash of the text colour, so the band shows on the editor background. */
    val activeLineBg: Color @Composable @ReadOnlyComposable get() = ConductorChromeTokens.text.copy(alpha = 0.06f)

    /**
     * bracketMatchBg feeds bracketMatch in ColorSchemes' default scheme.
     */
    val bracketMatchBg: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0x1F5B6170) else Color(0x29A9B1C2)
    val indentGuideColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0x33707070) else Color(0x33808080)
    /**
     * playColor, rangeColor and failColor switch only on isLight, never on isDarkMode.
     */
    val playColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFF15803D) else Color(0xFF22C55E)
    val rangeColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0x2215803D) else Color(0x2222C55E)
    val failColor: Color @Composable @ReadOnlyComposable
        get() = if (ConductorChromeTokens.isLight) Color(0xFFB91C1C) else Color(0xFFEF4444)

    /** Scrollbar thumb colour; callers lower its alpha. */
    @Composable
    @ReadOnlyComposable
    fun scrollbarColor(): Color = defaultFg
}
