package editor

/**
 * Project data: parameter profiles, translations, screen and app
 * identifiers, and editor functions.
 */
data class DsProjectData(
    val paramProfiles: List<ParamProfile> = emptyList(),
    val activeParamProfile: ParamProfile? = null,
    val translations: EditorScrollPosition? = null,
    val screenTexts: List<String> = emptyList(),
    val screenIds: List<String> = emptyList(),
    val screenTestTags: List<String> = emptyList(),
    val appIds: List<String> = emptyList(),
    val appFiles: List<String> = emptyList(),
    val functions: EditorSettings = EditorSettings.default(),
)
