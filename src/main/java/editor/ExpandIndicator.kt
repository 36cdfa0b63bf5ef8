/*
 * Draws a fixed-size gutter slot holding a clickable fold arrow; the caller owns the folded state,
 * and this only shows it and reports taps through onClick.
 */
package editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Both branches use this width, so the slot's footprint does not depend on show.
 */
private val iconSize = 14.dp

@Composable
fun ExpandIndicator(show:Boolean, folded:Boolean, size:Dp, onClick:()->Unit) {
    if(!show) {
        // An empty spacer, not nothing, so rows without an arrow keep the same left offset.
        Spacer(modifier=Modifier.height(size).width(iconSize))
    }
    else Box(modifier=Modifier.height(size).width(iconSize).clickable(onClick=onClick), contentAlignment=Alignment.Center) {
        // A folded item shows "▸" and an open one shows "▾".
        Text(text=(if(folded) "▸" else "▾"), style=editorTextStyle().copy(color=EditorColors.gutterFg, fontSize=textSize(11f)))
    }
}
