/*
 * Bundles the input flags and placeholder controller into one options object.
 */
package editor

class EditorDisplayOptions(
    val inputFlags: EditorInputFlags,
    val viewFlags: PlaceholderController
)
