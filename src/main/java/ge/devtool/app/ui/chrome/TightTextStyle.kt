package ge.devtool.app.ui.chrome

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit

/** A style whose line is exactly [fontSize] tall, so text fits short toolbar fields unclipped. */
fun tightTextStyle(fontSize: TextUnit, fontFamily: FontFamily? = null): TextStyle = TextStyle(
    fontSize = fontSize,
    fontFamily = fontFamily,
    lineHeight = fontSize,
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
)
