package editor

/** One row of [CommandCatalog]: a command with its one-line [hint] (subject · options) and example. */
data class CommandEntry(
    val name: String,
    val description: String,
    val category: String,
    val hint: String,
    val example: String,
)
