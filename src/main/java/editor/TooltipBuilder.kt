/*
 * Turns a hovered profile reference into tooltip data: a label plus a single value, a hint
 * explaining why nothing resolved, or per-language rows. A namespaced span is looked up among
 * param profiles, a prefixed one among translation apps found through the scroll position, and a
 * bare key in the imported profile or else in the active one.
 */
package editor

object TooltipBuilder {

    /** Build the tooltip payload for a hovered [span]. */
    fun buildTooltip(
        span: ProfileRefSpan,
        profiles: List<ParamProfile>,
        activeProfile: ParamProfile?,
        scroll: EditorScrollPosition?,
        importedName: String?,
    ): ProfileRefTooltipData = when {
        // Namespaced spans are tested first, so they reach the param lookup even when profileName
        // is also set.
        span.isNamespaced -> buildParamTooltip(span, profiles)
        span.profileName != null -> buildTranslationTooltip(span.profileName, span.key, scroll)
        else -> buildProfileTooltip(span.key, profiles, activeProfile, importedName)
    }

    private fun buildParamTooltip(
        span: ProfileRefSpan,
        profiles: List<ParamProfile>,
    ): ProfileRefTooltipData {
        val profName = span.profileName ?: ""
        // Profile dev with key host gives "@profile.dev.host"; an empty key drops the trailing
        // part.
        val label = "@profile.$profName" + if (span.key.isEmpty()) "" else ".${span.key}"
        val profile = profiles.firstOrNull { it.name == profName }
        if (profile == null) {
            return ProfileRefTooltipData(
                label = label,
                value = null,
                hint = "Unknown param profile \"$profName\".",
            )
        }
        // With no key, each param becomes a row whose language field holds the param name; empty
        // values become null and no row is marked effective.
        if (span.key.isEmpty()) {
            return ProfileRefTooltipData(
                label = label,
                value = null,
                hint = "Profile \"$profName\" has no params.",
                translations = profile.params.map { (k, v) ->
                    TranslationTooltipRow(language = k, value = v.ifEmpty { null }, effective = false)
                },
            )
        }
        val v = profile.params[span.key]
        if (v == null) {
            return ProfileRefTooltipData(
                label = label,
                value = null,
                hint = "Profile \"$profName\" has no key \"${span.key}\".",
            )
        }
        return ProfileRefTooltipData(label = label, value = v, hint = null)
    }

    private fun buildTranslationTooltip(
        prefix: String,
        key: String,
        scroll: EditorScrollPosition?,
    ): ProfileRefTooltipData {
        val label = "@$prefix.$key"
        // A null scroll position is handled the same way as a missing app.
        val app = scroll?.findProfile(prefix)
        if (app == null) {
            return ProfileRefTooltipData(
                label = label,
                value = null,
                hint = "No translation app with prefix \"$prefix\". " +
                    "For a param profile write @profile.$prefix.$key.",
            )
        }
        val def = app.defs.firstOrNull { it.key == key }
        if (def == null) {
            return ProfileRefTooltipData(
                label = label,
                value = null,
                hint = "No translation key \"$key\" under \"${app.name}\".",
            )
        }
        // One row per app entry, in entries order; a language missing from or empty in the
        // definition yields null, and entries whose language equals the app's active language are
        // marked effective.
        val rows = app.entries.map { e ->
            TranslationTooltipRow(
                language = e.language,
                value = def.translations[e.language]?.ifEmpty { null },
                effective = e.language == app.activeLanguage,
            )
        }
        return ProfileRefTooltipData(label = label, value = null, hint = null, translations = rows)
    }

    private fun buildProfileTooltip(
        key: String,
        profiles: List<ParamProfile>,
        activeProfile: ParamProfile?,
        importedName: String?,
    ): ProfileRefTooltipData {
        // An imported profile overrides the active one: even when it lacks the key, the active
        // profile is not consulted.
        if (importedName != null) {
            val label = "@$key · $importedName"
            val p = profiles.firstOrNull { it.name == importedName }
            if (p == null) {
                return ProfileRefTooltipData(
                    label = label,
                    value = null,
                    hint = "Unknown param profile \"$importedName\".",
                )
            }
            val v = p.params[key]
            if (v == null) {
                return ProfileRefTooltipData(
                    label = label,
                    value = null,
                    hint = "Imported profile \"$importedName\" has no key \"$key\".",
                )
            }
            return ProfileRefTooltipData(label = label, value = v, hint = null)
        }
        val label = "@$key"
        // A null active profile and a missing key both leave v null; the profile name joins the
        // label only when a value is found.
        val v = activeProfile?.params?.get(key)
        if (v != null) {
            return ProfileRefTooltipData(
                label = "$label · ${activeProfile.name}",
                value = v,
                hint = null,
            )
        }
        // The hint distinguishes having no active profile from the active profile lacking the key.
        return ProfileRefTooltipData(
            label = label,
            value = null,
            hint = if (activeProfile == null) {
                "No active profile — import one (use(@profile.<profile>)) or set one from the Profiles dialog."
            } else {
                "Active profile \"${activeProfile.name}\" has no key \"$key\"."
            },
        )
    }
}
