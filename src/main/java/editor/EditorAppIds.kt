package editor

/** The app ids a flow's `launchApp` names, per platform; all null when none was found. */
data class EditorAppIds(
    val android: String? = null,
    val ios: String? = null,
    val generic: String? = null,
)
