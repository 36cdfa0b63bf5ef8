package editor

/** The modifiers that may be chained on `launchApp(...)`. */
object StringMethods {
    /**
     * List order is the popup order returned by all(). Each entry gives the modifier, its argument
     * name, its description and the kind of value it takes.
     */
    private val methods = listOf(
        ArgsDoc("android", "appId", "App id to launch on Android", ArgsDoc.Kind.APP_ID),
        ArgsDoc("iOS", "appId", "App id to launch on iOS", ArgsDoc.Kind.APP_ID),
        ArgsDoc("clearState", "enabled", "Wipe the app's data before starting", ArgsDoc.Kind.BOOLEAN),
        ArgsDoc("keepFiles", "file", "App files kept when the state is cleared", ArgsDoc.Kind.FILES),
        // OTHER: its argument gets the permission items, not a fixed value list.
        ArgsDoc("permissions", "permission", "Permissions granted (true) or revoked (false) at start", ArgsDoc.Kind.OTHER),
    )

    /** Every launchApp modifier, in popup order. */
    fun all(): List<ArgsDoc> = methods
}
