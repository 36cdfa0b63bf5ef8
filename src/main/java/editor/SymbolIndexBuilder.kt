package editor

/** Indexes a project's names by category, for the documents built from it. */
object SymbolIndexBuilder {

    /** Screen texts, ids and test tags, app ids and files, user functions, and each parameter profile's keys under `profile.<name>`. */
    fun buildSymbolIndex(data: DsProjectData): Map<String, List<String>> = buildMap {
        put("screenTexts", data.screenTexts)
        put("screenIds", data.screenIds)
        put("screenTestTags", data.screenTestTags)
        put("appIds", data.appIds)
        put("appFiles", data.appFiles)
        // Functions are listed by display name.
        put("functions", data.functions.functions().map { it.displayName })
        // One key per profile. Profiles sharing a name overwrite each other, so the last one's
        // keys remain.
        data.paramProfiles.forEach { put("profile.${it.name}", it.params.keys.toList()) }
    }
}
