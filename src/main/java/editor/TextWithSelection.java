/*
 * Mutable holder for a text string paired with a Compose TextRange selection, null until first
 * set.
 */
package editor;

import androidx.compose.ui.text.TextRange;

import kotlin.Pair;

final class TextWithSelection {
    private Pair<String, TextRange> selection;

    public TextWithSelection() {
    }

    public final Pair<String, TextRange> getSelection() {
        return selection;
    }

    public final void setSelection(Pair<String, TextRange> pair) {
        this.selection = pair;
    }
}
