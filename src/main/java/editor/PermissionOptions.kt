/*
 * Builds completion items for permission input from fixed value pairs and the PermissionRegistry
 * catalog, and every item replaces the caller's range. Name items insert the bare key, while
 * option items insert "key = " and leave out keys the caller has already used. hasPermission
 * checks keys against the same catalog plus "all".
 */
package editor

// Completion items for the `setPermissions` action family: the permission
// values (allowed / denied / true / false), the `all = true | false` filter,
// and the permission-name catalog.
object PermissionSuggestions {

    private val permissionStates = listOf(
        "allowed" to "The permission is granted",
        "denied" to "The permission is not granted",
    )

    private val permissionActions = listOf(
        "true" to "Grant the permission",
        "false" to "Revoke the permission",
    )

    /**
     * Each registry permission becomes a VALUE item whose detail shows the platforms it applies
     * to.
     */
    fun buildPermissionItems(range: IntRange): List<CompletionItem> =
        PermissionRegistry.permissions().map { permission ->
            CompletionItem(
                label = permission.key,
                detail = describePlatforms(permission.platform),
                description = permission.description,
                insertText = permission.key,
                replace = range,
                type = TokenType.VALUE,
            )
        }

    fun buildFilteredPermissionItems(excludeKeys: Set<String>, range: IntRange): List<CompletionItem> {
        val entries = buildList {
            for (permission in PermissionRegistry.permissions()) {
                add(
                    permission.key to
                            "${permission.description} (${describePlatforms(permission.platform)})",
                )
            }
            // "all" is added after the registry entries, so it appears last and can be excluded
            // through excludeKeys like any other key.
            add("all" to "Every permission the app asks for")
        }

        // Filtering happens before mapping, so with excludeKeys = {"all"} only registry
        // permissions remain, each inserting "key = ".
        return entries
            .filter { it.first !in excludeKeys }
            .map { (key, tooltip) ->
                CompletionItem(
                    label = key,
                    detail = "$key = true | false",
                    description = tooltip,
                    insertText = "$key = ",
                    replace = range,
                    type = TokenType.OPTION,
                )
            }
    }

    fun buildStateItems(range: IntRange): List<CompletionItem> =
        permissionStates.buildItems("permission state", range)

    fun buildActionItems(range: IntRange): List<CompletionItem> =
        permissionActions.buildItems("setPermissions", range)

    // Whether a key is a known permission (the `all` key is always valid).
    fun hasPermission(key: String): Boolean =
        key == "all" || PermissionRegistry.permissions().any { it.key == key }

    /**
     * Every pair becomes a VALUE item with the given label as its detail, so states show
     * "permission state" and actions show "setPermissions".
     */
    private fun List<Pair<String, String>>.buildItems(
        description: String,
        range: IntRange,
    ): List<CompletionItem> =
        map { (value, tooltip) ->
            CompletionItem(
                label = value,
                detail = description,
                description = tooltip,
                insertText = value,
                replace = range,
                type = TokenType.VALUE,
            )
        }

    /**
     * This when has no else branch, so a new Platform value will not compile until it gets a
     * branch here.
     */
    private fun describePlatforms(platform: Platform): String = when (platform) {
        Platform.BOTH -> "Android, iOS"
        Platform.IOS -> "iOS only"
        Platform.ANDROID -> "Android only"
    }
}
