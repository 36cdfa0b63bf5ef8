/*
 * Draws a vector icon as an Image and wraps it in a TooltipArea only when a tooltip text is given.
 * The image is held in one composable lambda, so both branches draw the same Image. The tooltip
 * bubble takes its fill, frame and text colours from ConductorChromeTokens, so it follows the
 * current palette.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.Image
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws [symbol] at [size], tinted with [color] (its own colours when [color] is unspecified),
 * with [tooltip] shown while the pointer rests on it.
 */
@Composable
fun Icon(
    symbol: ImageVector,
    size: Dp,
    color: Color,
    tooltip: String? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the Image itself. With a tooltip, it therefore sits inside the
    // TooltipArea rather than on it.
    val image = @Composable {
        // The tooltip also serves as the content description, so an icon without one gets none.
        // Color.Unspecified skips the tint and keeps the fill colours the icon was built with.
        Image(
            imageVector = symbol,
            contentDescription = tooltip,
            modifier = modifier.size(size),
            colorFilter = if (color.isSpecified) ColorFilter.tint(color) else null,
        )
    }
    // Without a tooltip, no TooltipArea is composed at all, so no hover handling surrounds the
    // image.
    if (tooltip == null) {
        image()
        return
    }
    TooltipArea(
        tooltip = {
            BasicText(
                tooltip,
                Modifier
                    .background(ConductorChromeTokens.bg1, RoundedCornerShape(4.dp))
                    .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                style = TextStyle(color = ConductorChromeTokens.text, fontSize = 11.sp),
            )
        },
    ) { image() }
}
