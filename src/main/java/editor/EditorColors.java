package editor;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ReadOnlyComposable;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.graphics.ColorKt;

import ge.devtool.app.ui.chrome.ConductorChromeTokens;

import kotlin.jvm.JvmName;

/**
 * Each getter is a read-only composable, so it can be read during composition without adding
 * groups of its own, except where a group is started explicitly. Most values switch on the isLight
 * token.
 */
public final class EditorColors {
    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getEDITOR_BG")
    @FunctionKeyMeta(key = -1933412324, startOffset = 800, endOffset = 875)
    public static final long getEditorBg(Composer composer, int $changed) {
        return ConductorChromeTokens.INSTANCE.getBackground(composer, 6);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getGUTTER_BG")
    @FunctionKeyMeta(key = 1134055160, startOffset = 906, endOffset = 981)
    public static final long getGutterBg(Composer composer, int $changed) {
        return ConductorChromeTokens.INSTANCE.getBackground(composer, 6);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getPOPUP_BG")
    @FunctionKeyMeta(key = -2081611426, startOffset = 1127, endOffset = 1192)
    public static final long getPopupBg(Composer composer, int $changed) {
        return ConductorChromeTokens.INSTANCE.getBg1(composer, 6);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getGUTTER_FG")
    @FunctionKeyMeta(key = 2010634752, startOffset = 1223, endOffset = 1294)
    public static final long getGutterFg(Composer composer, int $changed) {
        return ConductorChromeTokens.INSTANCE.getTextMuted(composer, 6);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getGUTTER_LINE")
    @FunctionKeyMeta(key = -2032666982, startOffset = 1327, endOffset = 1395)
    public static final long getGutterLine(Composer composer, int $changed) {
        return ConductorChromeTokens.INSTANCE.getBorder(composer, 6);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getDEFAULT_FG")
    @FunctionKeyMeta(key = 1075253950, startOffset = 1427, endOffset = 1493)
    public static final long getDefaultFg(Composer composer, int $changed) {
        return ConductorChromeTokens.INSTANCE.getText(composer, 6);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getMUTED_FG")
    @FunctionKeyMeta(key = -591521090, startOffset = 1523, endOffset = 1592)
    public static final long getMutedFg(Composer composer, int $changed) {
        return ConductorChromeTokens.INSTANCE.getTextDim(composer, 6);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getCOMMENT_CLR")
    @FunctionKeyMeta(key = 1554697976, startOffset = 2050, endOffset = 2165)
    public static final long getCommentColor(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(4285231744L);
        }
        return ColorKt.Color(4287336601L);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getKEY_CLR")
    @FunctionKeyMeta(key = 23259768, startOffset = 2198, endOffset = 2313)
    public static final long getKeyColor(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(4284181759L);
        }
        return ColorKt.Color(4286680312L);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getCMD_CLR")
    @FunctionKeyMeta(key = 1597201410, startOffset = 2346, endOffset = 2461)
    public static final long getCmdColor(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(4278218953L);
        }
        return ColorKt.Color(4283417087L);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getSTR_CLR")
    @FunctionKeyMeta(key = 1644767828, startOffset = 2494, endOffset = 2609)
    public static final long getStrColor(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(4287388203L);
        }
        return ColorKt.Color(4291405944L);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getNUM_CLR")
    @FunctionKeyMeta(key = 217902186, startOffset = 2642, endOffset = 2757)
    public static final long getNumColor(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(4281170539L);
        }
        return ColorKt.Color(4285458359L);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getBOOL_CLR")
    @FunctionKeyMeta(key = -1745505826, startOffset = 2791, endOffset = 2906)
    public static final long getBoolColor(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(4281170539L);
        }
        return ColorKt.Color(4285458359L);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getAPPID_CLR")
    @FunctionKeyMeta(key = -1111101058, startOffset = 2941, endOffset = 3056)
    public static final long getAppIdColor(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(4286456526L);
        }
        return ColorKt.Color(4290807036L);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getSEP_CLR")
    @FunctionKeyMeta(key = 306447546, startOffset = 3089, endOffset = 3204)
    public static final long getSepColor(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(4290098618L);
        }
        return ColorKt.Color(4284177250L);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getPLACEHOLDER_CLR")
    @FunctionKeyMeta(key = -1585922992, startOffset = 3245, endOffset = 3384)
    public static final long getPlaceholderColor(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(4290087168L);
        }
        return ColorKt.Color(4294956546L);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getPROFILE_REF_CLR")
    @FunctionKeyMeta(key = 1175951612, startOffset = 3536, endOffset = 3651)
    public static final long getProfileRefColor(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(4278556265L);
        }
        return ColorKt.Color(4281652121L);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getCURSOR_CLR")
    @FunctionKeyMeta(key = 575299422, startOffset = 3769, endOffset = 4048)
    public static final long getCursorColor(Composer composer, int $changed) {
        long Color;
        composer.startReplaceGroup(-1188035123);
        if (ConductorChromeTokens.INSTANCE.isDarkMode(composer, 6)) {
            Color = ConductorChromeTokens.INSTANCE.isLight(composer, 6) ? ColorKt.Color(4278190080L) : ColorKt.Color(4294967295L);
        } else {
            Color = ConductorChromeTokens.INSTANCE.isLight(composer, 6) ? ColorKt.Color(4279599165L) : ColorKt.Color(4280468830L);
        }
        composer.endReplaceGroup();
        return Color;
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getSEL_BG")
    @FunctionKeyMeta(key = -1255936866, startOffset = 4080, endOffset = 4344)
    public static final long getSelBg(Composer composer, int $changed) {
        boolean isLight;
        long Color;
        composer.startReplaceGroup(-69516546);
        if (ConductorChromeTokens.INSTANCE.isDarkMode(composer, 6)) {
            composer.startReplaceGroup(-69514523);
            isLight = ConductorChromeTokens.INSTANCE.isLight(composer, 6);
            composer.endReplaceGroup();
        } else {
            // This empty group keeps the group structure the same in both branches.
            composer.startReplaceGroup(2140018320);
            composer.endReplaceGroup();
            isLight = false;
        }
        if (isLight) {
            Color = ColorKt.Color(2158284287L);
        } else if (ConductorChromeTokens.INSTANCE.isDarkMode(composer, 6)) {
            Color = ColorKt.Color(2572245872L);
        } else {
            Color = ColorKt.Color(1076338904);
        }
        composer.endReplaceGroup();
        return Color;
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getSEL_HANDLE")
    @FunctionKeyMeta(key = -212740226, startOffset = 4380, endOffset = 4495)
    public static final long getSelHandle(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(4280250528L);
        }
        return ColorKt.Color(4280787160L);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getFIND_MATCH_BG")
    @FunctionKeyMeta(key = -1263732864, startOffset = 4616, endOffset = 4731)
    public static final long getFindMatchBg(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(1722856635);
        }
        return ColorKt.Color(1716608106);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getFIND_CURRENT_BG")
    @FunctionKeyMeta(key = 1214026024, startOffset = 4772, endOffset = 4887)
    public static final long getFindCurrentBg(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(2581635658L);
        }
        return ColorKt.Color(2580317184L);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getACTIVE_LINE_BG")
    @FunctionKeyMeta(key = 1068551230, startOffset = 4923, endOffset = 4972)
    public static final long getActiveLineBg(Composer composer, int $changed) {
        return getEditorBg(composer, 0);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getBRACKET_MATCH_BG")
    @FunctionKeyMeta(key = 161968542, startOffset = 5112, endOffset = 5227)
    public static final long getBracketMatchBg(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(526082416);
        }
        return ColorKt.Color(698986946);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getINDENT_GUIDE_CLR")
    @FunctionKeyMeta(key = -1510875650, startOffset = 5269, endOffset = 5384)
    public static final long getIndentGuideColor(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(863006832);
        }
        return ColorKt.Color(864059520);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getPLAY_CLR")
    @FunctionKeyMeta(key = -429120866, startOffset = 5500, endOffset = 5615)
    public static final long getPlayColor(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(4279599165L);
        }
        return ColorKt.Color(4280468830L);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getRANGE_CLR")
    @FunctionKeyMeta(key = -120515844, startOffset = 5650, endOffset = 5765)
    public static final long getRangeColor(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(571834429);
        }
        return ColorKt.Color(572704094);
    }

    @Composable
    @ReadOnlyComposable
    @JvmName(name = "getFAIL_CLR")
    @FunctionKeyMeta(key = -934690978, startOffset = 5799, endOffset = 5914)
    public static final long getFailColor(Composer composer, int $changed) {
        if (ConductorChromeTokens.INSTANCE.isLight(composer, 6)) {
            return ColorKt.Color(4290321436L);
        }
        return ColorKt.Color(4293870660L);
    }
}
