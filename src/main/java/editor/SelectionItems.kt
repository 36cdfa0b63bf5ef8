/*
 * Builds the small cells of a selection column as boxes of a given height and at least 32dp wide,
 * showing a spinner, a fixed mark, or a mark you can hover and click. SelectableCheckItem tracks
 * its own hover state and reports an index upward through onHover. SymbolText draws every mark in
 * the editor text style.
 */
package editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable fun LoadingIndicator(height: Float) {
  Box(
    modifier = Modifier.height(height.dp).widthIn(min = 32.dp),
    contentAlignment = Alignment.Center,
  ) {
    CircularProgressIndicator(
      modifier = Modifier.size(13.dp),
      color = EditorColors.playColor,
      strokeWidth = 1.5.dp,
    )
  }
}

/**
 * Checked shows the cross in failColor and unchecked shows the tick in playColor, the same mapping
 * SelectableCheckItem uses.
 */
@Composable fun CheckMark(checked: Boolean, height: Float) {
  Box(
    modifier = Modifier.height(height.dp).widthIn(min = 32.dp),
    contentAlignment = Alignment.Center,
  ) {
    SymbolText(
      text = if (checked) "\u2715" else "\u2713",
      color = if (checked) EditorColors.failColor else EditorColors.playColor,
    )
  }
}

@Composable
fun SelectableCheckItem(
  index: Int,
  checked: Boolean,
  height: Float,
  onClick: (Int) -> Unit,
  onHover: (Int) -> Unit,
  activeIndex: Int,
) {
  val interactionSource = remember { MutableInteractionSource() }
  val hovered by interactionSource.collectIsHoveredAsState()

  // Reports the hovered index, clears it when this item stops being hovered, otherwise keeps the active one
  androidx.compose.runtime.LaunchedEffect(hovered) {
    onHover(
      when {
        hovered -> index
        activeIndex == index -> -1
        else -> activeIndex
      }
    )
  }

  Box(
    modifier = Modifier.height(height.dp)
      .widthIn(min = 32.dp)
      .hoverable(interactionSource)
      .clickable { onClick(index) },
    contentAlignment = Alignment.Center,
  ) {
    // Hover takes precedence, so a hovered item shows runIcon whether or not it is checked.
    when {
      hovered -> runIcon()
      checked -> SymbolText("\u2715", EditorColors.failColor) // X mark
      else -> SymbolText("\u2713", EditorColors.playColor) // checkmark
    }
  }
}

/**
 * Bold at textSize(13f), with the style copied so only color, size and weight change.
 */
@Composable fun SymbolText(text: String, color: Color) {
  Text(
    text = text,
    style = editorTextStyle().copy(
      color = color,
      fontSize = textSize(13f),
      fontWeight = FontWeight.Bold,
    ),
  )
}
