/*
 * Renders signature help for a call: buildHighlightedLabel splits the signature label around the
 * active parameter's character range and styles that slice, and ShowSignaturePopup caches that
 * text per signature and shows it in a non-focusable popup, with the documentation below it when
 * any exists. signaturePopupY picks a vertical position above the anchor when there is room, else
 * below it.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import ge.devtool.app.ui.chrome.uiId

fun buildHighlightedLabel(sig: DsSignature, highlightStyle: SpanStyle): AnnotatedString {
    // getOrNull turns an out-of-range active index into null, so the label is then shown without
    // any highlight.
    val active = sig.parameters.getOrNull(sig.active)
    return buildAnnotatedString {
        if (active == null) {
            append(sig.label)
        } else {
            // The range is inclusive character offsets into the label; for "f(a, b)" with range
            // 5..5 this yields "f(a, ", then "b" styled, then ")".
            append(sig.label.substring(0, active.first))
            withStyle(highlightStyle) {
                append(sig.label.substring(active.first, active.last + 1))
            }
            append(sig.label.substring(active.last + 1))
        }
    }
}

/**
 * Popup showing the active signature with the current parameter highlighted
 * and its documentation, placed relative to [caret].
 */
@Composable
fun ShowSignaturePopup(
    sig: DsSignature,
    caret: IntOffset,
    gapPx: Int,
    minTopPx: Int
) {
    val highlightStyle = SpanStyle(
        fontWeight = FontWeight.Bold,
        textDecoration = TextDecoration.Underline,
        color = EditorColors.defaultFg
    )
    // Keyed only on sig, so the label is rebuilt when the signature changes, not on every
    // recomposition.
    val highlighted = remember(sig) {
        buildHighlightedLabel(sig, highlightStyle)
    }
    Popup(
        popupPositionProvider = SignaturePopupPositionProvider(caret, gapPx, minTopPx),
        properties = PopupProperties(focusable = false)
    ) {
        Column(
            modifier = Modifier.uiId("editor.signature")
                .widthIn(max = 560.dp)
                .background(EditorColors.popupBg, RoundedCornerShape(6.dp))
                .border(1.dp, EditorColors.gutterLine, RoundedCornerShape(6.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            Text(highlighted, style = editorTextStyle().copy(color = EditorColors.mutedFg))
            // Blank documentation adds no second line, keeping the popup to the label alone.
            if (sig.documentation.isNotBlank()) {
                Text(
                    sig.documentation,
                    color = EditorColors.mutedFg,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Vertical popup position: above [anchorY] (leaving [gap] plus a 4px margin)
 * when that stays at or below [minY] and is not negative, otherwise 4px below [anchorY].
 */
fun signaturePopupY(anchorY: Int, popupHeight: Int, gap: Int, minY: Int): Int {
    // For anchorY 200, height 50 and gap 8 this gives 138; with minY 40 that is kept, while
    // anchorY 60 gives -2 and falls back to 64.
    val above = anchorY - popupHeight - gap - 4
    return if (above >= maxOf(0, minY)) above else anchorY + 4
}
