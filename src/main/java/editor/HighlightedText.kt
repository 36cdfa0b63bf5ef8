/*
 * Composable that returns themed highlighting, re-parsing only when the text or color scheme
 * changes.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString

@Composable
fun highlightText(text: String): AnnotatedString {
    val theme = ColorSchemes.colorScheme()
    return remember(text, theme) {
        highlight(text, SyntaxParser.parse(text), theme)
    }
}
