package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.LocalMonoFontFamily

/** Editor zoom factor (1.0..2.0) that text sizes are scaled by; the editor provides [EditorZoom.zoom]. */
val LocalEditorZoom: ProvidableCompositionLocal<Float> = compositionLocalOf { 1f }

/**
 * The editor's text style: mono family, 13sp × zoom, and a fixed line height of 20sp × zoom that
 * every line (the first one too) takes in full, so gutter rows line up with text lines.
 */
@Composable
@ReadOnlyComposable
fun editorTextStyle(): TextStyle = TextStyle(
    fontFamily = LocalMonoFontFamily.current,
    fontSize = textSize(13f),
    lineHeight = textSize(20f),
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
)

/** [base] sp scaled by the editor zoom. */
@Composable
@ReadOnlyComposable
fun textSize(base: Float): TextUnit = (base * LocalEditorZoom.current).sp

/** Left and right padding between the gutter and the editor text. */
fun editorHorizontalPadding(): Dp = 12.dp
