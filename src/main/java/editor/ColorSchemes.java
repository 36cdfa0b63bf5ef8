package editor;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ReadOnlyComposable;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.graphics.ColorKt;

import ge.devtool.app.ui.chrome.ConductorChromeTokens;

/**
 * Picks the syntax palette that the editor draws with.
 */
public final class ColorSchemes {
    @Composable
    @ReadOnlyComposable
    @FunctionKeyMeta(key = -1566666214, startOffset = 1288, endOffset = 1889)
    public static final CodeSyntaxColors colorScheme(Composer composer, int changed) {
        CodeSyntaxColors darkScheme;
        if (ConductorChromeTokens.INSTANCE.isDarkMode(composer, 6)) {
            // Each branch has its own replace group, so switching modes swaps that slice of the
            // composition instead of misaligning the slot table.
            composer.startReplaceGroup(1967291786);
            darkScheme = schemeFor(ConductorChromeTokens.INSTANCE.isLight(composer, 6), composer, 0);
            composer.endReplaceGroup();
        } else {
            // Built from the shared editor colors
            composer.startReplaceGroup(1967293935);
            // The 0L in the fourth slot is a placeholder. Mask 8 (bit 3) tells the
            // default-argument constructor to use its own default for that fourth parameter. The
            // severity colors come last, in the order error, warning, info.
            darkScheme = new CodeSyntaxColors(EditorColors.getCommentColor(composer, 0), EditorColors.getKeyColor(composer, 0), EditorColors.getCmdColor(composer, 0), 0L, EditorColors.getStrColor(composer, 0), EditorColors.getNumColor(composer, 0), EditorColors.getBoolColor(composer, 0), EditorColors.getAppIdColor(composer, 0), EditorColors.getSepColor(composer, 0), EditorColors.getPlaceholderColor(composer, 0), EditorColors.getProfileRefColor(composer, 0), EditorColors.getBracketMatchBg(composer, 0), EditorColors.getFindMatchBg(composer, 0), EditorColors.getFindCurrentBg(composer, 0), SeverityColors.INSTANCE.error(composer, 6), SeverityColors.INSTANCE.warning(composer, 6), SeverityColors.INSTANCE.info(composer, 6), 8, null);
            composer.endReplaceGroup();
        }
        return darkScheme;
    }

    @Composable
    @ReadOnlyComposable
    @FunctionKeyMeta(key = -256903868, startOffset = 2050, endOffset = 2172)
    private static final CodeSyntaxColors schemeFor(boolean isLight, Composer composer, int $changed) {
        if (isLight) {
            composer.startReplaceGroup(-2071479044);
            CodeSyntaxColors darkScheme = darkScheme(composer, 0);
            composer.endReplaceGroup();
            return darkScheme;
        } else {
            composer.startReplaceGroup(-2071478085);
            CodeSyntaxColors lightScheme = lightScheme(composer, 0);
            composer.endReplaceGroup();
            return lightScheme;
        }
    }

    @Composable
    @ReadOnlyComposable
    @FunctionKeyMeta(key = 784784990, startOffset = 2435, endOffset = 3070)
    private static final CodeSyntaxColors darkScheme(Composer composer, int $changed) {
        return new CodeSyntaxColors(ColorKt.Color(4284312697L), ColorKt.Color(4280690214L), ColorKt.Color(4281494900L), ColorKt.Color(4289543588L), ColorKt.Color(4291041814L), ColorKt.Color(4280025295L), ColorKt.Color(4289543588L), ColorKt.Color(4285281961L), ColorKt.Color(4287269518L), ColorKt.Color(4288697098L), ColorKt.Color(4278931321L), ColorKt.Color(436207616), ColorKt.Color(637534208), ColorKt.Color(1291845632), SeverityColors.INSTANCE.error(composer, 6), SeverityColors.INSTANCE.warning(composer, 6), SeverityColors.INSTANCE.info(composer, 6), null);
    }

    @Composable
    @ReadOnlyComposable
    @FunctionKeyMeta(key = -1556027700, startOffset = 3330, endOffset = 4064)
    private static final CodeSyntaxColors lightScheme(Composer composer, int $changed) {
        return new CodeSyntaxColors(ColorKt.Color(4286549144L), ColorKt.Color(4292861920L), ColorKt.Color(4284987300L), ColorKt.Color(4294933170L), ColorKt.Color(4294732381L), ColorKt.Color(4291870569L), ColorKt.Color(4294933170L), ColorKt.Color(4289888747L), ColorKt.Color(4288322208L), ColorKt.Color(4294943055L), ColorKt.Color(4284340479L), ColorKt.Color(536870911), ColorKt.Color(1090519039), ColorKt.Color(1946157055), SeverityColors.INSTANCE.error(composer, 6), SeverityColors.INSTANCE.warning(composer, 6), SeverityColors.INSTANCE.info(composer, 6), null);
    }
}
