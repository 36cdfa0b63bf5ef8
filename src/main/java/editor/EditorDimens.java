package editor;

import androidx.compose.ui.unit.Dp;

public final class EditorDimens {
    private static final float gutterWidth = Dp.constructor_impl(44);
    private static final float gutterPadding = Dp.constructor_impl(12);
    /**
     * The total is the gutter plus its padding, 44 + 12 = 56 dp.
     */
    private static final float gutterTotalWidth = Dp.constructor_impl(gutterWidth + gutterPadding + 0.0f);
    private static final float popupMaxWidth = Dp.constructor_impl(500);

    public static final float getGutterTotalWidth() {
        return gutterTotalWidth;
    }
}
