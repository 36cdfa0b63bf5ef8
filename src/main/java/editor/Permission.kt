package editor

/** A device permission a flow can grant or revoke, by its DS [key]. */
data class Permission(val key: String, val description: String, val platform: Platform)
