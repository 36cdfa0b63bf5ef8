package editor

/**
 * An `@` reference in the text: the optional profile name, the key, where it sits,
 * and whether it was written with the `profile.` prefix.
 */
data class ProfileRefSpan(
    val profileName: String?,
    val key: String,
    val range: IntRange,
    val isNamespaced: Boolean,
)
