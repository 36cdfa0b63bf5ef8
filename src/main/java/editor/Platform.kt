package editor

/** The platforms a permission exists on. */
enum class Platform { ANDROID, IOS, BOTH }
