/*
 * Picks the syntax colours the editor draws with. colorScheme reads the chrome tokens. When
 * isDarkMode is set, it takes one of two fixed palettes by isLight. Otherwise it builds a scheme
 * from the EditorColors getters, which themselves switch on isLight. Every function is a read-only
 * composable, so the choice is made again on each read during composition and nothing is cached.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

import ge.devtool.app.ui.chrome.ConductorChromeTokens

object ColorSchemes {
    /**
     * The EditorColors branch names its arguments and leaves keyword out. The fixed palettes below
     * pass every colour by position instead.
     */
    @Composable
    @ReadOnlyComposable
    fun colorScheme(): CodeSyntaxColors =
        if (ConductorChromeTokens.isDarkMode) {
            schemeFor(ConductorChromeTokens.isLight)
        } else {
            // Built from the shared editor colors; keyword is left to default to command.
            CodeSyntaxColors(
                comment = EditorColors.commentColor,
                key = EditorColors.keyColor,
                command = EditorColors.cmdColor,
                string = EditorColors.strColor,
                number = EditorColors.numColor,
                bool = EditorColors.boolColor,
                appId = EditorColors.appIdColor,
                separator = EditorColors.sepColor,
                placeholder = EditorColors.placeholderColor,
                profileRef = EditorColors.profileRefColor,
                bracketMatch = EditorColors.bracketMatchBg,
                findMatch = EditorColors.findMatchBg,
                findCurrent = EditorColors.findCurrentBg,
                error = SeverityColors.error,
                warning = SeverityColors.warning,
                info = SeverityColors.info,
            )
        }

    /**
     * The fixed palettes pass one more colour than the named call above and depend on the
     * CodeSyntaxColors parameter order. Reordering that constructor's parameters would change what
     * each colour means without a compile error, as long as the types still match.
     */
    @Composable
    @ReadOnlyComposable
    private fun schemeFor(isLight: Boolean): CodeSyntaxColors = if (isLight) lightScheme() else darkScheme()

    /** Dark text and black-alpha highlights, for a light background. */
    @Composable
    @ReadOnlyComposable
    private fun lightScheme(): CodeSyntaxColors = CodeSyntaxColors(
        Color(0xFF5D6C79), Color(0xFF262626), Color(0xFF326D74), Color(0xFFAD3DA4), Color(0xFFC41A16),
        Color(0xFF1C00CF), Color(0xFFAD3DA4), Color(0xFF6C36A9), Color(0xFF8A8A8E), Color(0xFFA0530A),
        Color(0xFF0B4F79), Color(0x1A000000), Color(0x26000000), Color(0x4D000000),
        SeverityColors.error, SeverityColors.warning, SeverityColors.info,
    )

    /** Light text and white-alpha highlights, for a dark background. */
    @Composable
    @ReadOnlyComposable
    private fun darkScheme(): CodeSyntaxColors = CodeSyntaxColors(
        Color(0xFF7F8C98), Color(0xFFDFDFE0), Color(0xFF67B7A4), Color(0xFFFF7AB2), Color(0xFFFC6A5D),
        Color(0xFFD0BF69), Color(0xFFFF7AB2), Color(0xFFB281EB), Color(0xFF9A9AA0), Color(0xFFFFA14F),
        Color(0xFF5DD8FF), Color(0x1FFFFFFF), Color(0x40FFFFFF), Color(0x73FFFFFF),
        SeverityColors.error, SeverityColors.warning, SeverityColors.info,
    )
}
