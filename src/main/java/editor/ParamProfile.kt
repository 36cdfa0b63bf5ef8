package editor

/** A named parameter profile: each key with its value. */
data class ParamProfile(val name: String, val params: Map<String, String> = emptyMap())
