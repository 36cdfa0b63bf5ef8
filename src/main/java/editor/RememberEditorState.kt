/*
 * Keeps one EditorState2 across recompositions; later arguments are ignored because remember has
 * no keys.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberEditorState(s: String, mo: Any?): EditorState2 {
    return remember { EditorState2(s, mo) }
}
