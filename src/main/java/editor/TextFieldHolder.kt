/*
 * Pairs a TextFieldState with an InputTransformation in one object.
 */
package editor

import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldState

class TextFieldHolder(
    val textFieldState: TextFieldState,
    val inputTransformation: InputTransformation
)
