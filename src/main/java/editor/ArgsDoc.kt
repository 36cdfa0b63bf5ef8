package editor

/**
 * A modifier chained on `launchApp(...)`, e.g. `.android("com.shop")`. [args] names its argument;
 * [kind] decides which values are offered inside it.
 */
data class ArgsDoc(val name: String, val args: String, val description: String, val kind: Kind) {

    enum class Kind { APP_ID, BOOLEAN, FILES, OTHER }

    /** The argument as one compact hint, e.g. `appId: String`. */
    fun displayLabel(): String = when (kind) {
        Kind.APP_ID -> "$args: String"
        Kind.BOOLEAN -> "$args: Boolean"
        Kind.FILES -> "$args: String, …"
        // Unlike the other kinds, this one reads as name = value pairs, so its label uses `=`
        // rather than `:`.
        Kind.OTHER -> "$args = Boolean, …"
    }
}
