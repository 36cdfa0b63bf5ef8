package ge.devtool.app.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily

/** Font families shared by the app's UI. */
object AppFonts {
    /** Monospaced family for code, paths and numbers. */
    val mono: FontFamily = FontFamily.Monospace
}

/** The monospaced family code text is drawn with; [AppFonts.mono] unless the host provides another. */
val LocalMonoFontFamily: ProvidableCompositionLocal<FontFamily> = staticCompositionLocalOf { AppFonts.mono }
