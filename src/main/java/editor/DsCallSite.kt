package editor

/** Where the cursor sits inside a dsl call, as CallSiteParser sees it. */
data class DsCallSite(
    val name: String,
    val modifier: Boolean,
    val root: String?,
    /** Top-level commas after the call's open paren; 0 means the first argument. */
    val argIndex: Int,
    /** Argument names typed so far: the name before each top-level `=`. */
    val args: Set<String>,
    /** Offset where the called name starts. */
    private val nameStart: Int,
    /** The name assigned in `x = name(...)`, unless that is a `val` declaration. */
    val valueOf: String?,
) {
    /**
     * True when this is an args site assigned to permissions, or the
     * permissions modifier called on launchApp.
     */
    val isPermissionsSite: Boolean
        get() = (name == "args" && valueOf == "permissions") ||
            (modifier && name == "permissions" && root == "launchApp")

    /** The known site with this name when called as a launchApp modifier, or null. */
    fun findKnownCallSite(): ArgsDoc? =
        if (modifier && root == "launchApp")
            /**
             * Only names called as a launchApp modifier are looked up, and when several entries
             * share that name, the first one listed is returned.
             */
            StringMethods.all().firstOrNull { it.name == name }
        else null
}
