/*
 * A half-open text span, end exclusive, paired with its style.
 */
package editor

import androidx.compose.ui.text.SpanStyle

class StyledRange(val start: Int, val end: Int, val style: SpanStyle)
