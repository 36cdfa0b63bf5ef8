package ge.devtool.app.ui.chrome

import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer

/** Accepts digits only: an edit that leaves any other character is undone. */
fun lineNumberInputTransformation(): InputTransformation = object : InputTransformation {
    override fun TextFieldBuffer.transformInput() {
        // Empty text passes, since `all` holds when there are no characters, so the field can
        // still be cleared.
        if (!asCharSequence().all { it.isDigit() }) revertAllChanges()
    }
}
