/*
 * Holds the editor zoom factor as a kotlinx-serializable value, defaulting to 1 when the field is
 * missing.
 */
package editor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Persisted zoom state. */
@Serializable
@SerialName("ge.devtool.app.e2e.editor.code.zoom.EditorZoomPrefs")
data class ZoomSettings(val zoom: Float = 1f) {
    /**
     * The text uses the EditorZoomPrefs label from the serial name, not the class name.
     */
    override fun toString(): String = "EditorZoomPrefs(zoom=$zoom)"
}
