package ge.devtool.app.storage

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

/**
 * One JSON settings file, [fileName], in the config folder: the system property
 * `devtool.config.dir`, or `~/.devtool` without it. A missing or unreadable file loads as
 * [default]; a save writes a temporary file and moves it over the old one.
 */
class ConfigStore<T>(
    private val fileName: String,
    private val serializer: KSerializer<T>,
    private val default: T,
) {
    /**
     * The path is resolved again on every access, so a changed `devtool.config.dir` applies from
     * the next load or save.
     */
    private val file: Path get() = configDir().resolve(fileName)

    /**
     * Any failure gives [default] and the error is dropped. That covers a missing file, an I/O
     * error, malformed JSON, or JSON of the wrong shape.
     */
    fun load(): T = try {
        json.decodeFromString(serializer, Files.readString(file))
    } catch (e: Exception) {
        default
    }

    /**
     * Saves through this one instance never interleave; other instances on the same file are not
     * covered.
     */
    @Synchronized
    fun save(value: T) {
        val target = file
        Files.createDirectories(target.parent)
        // The temporary file sits in the target folder, so the move stays on one file system.
        val temp = Files.createTempFile(target.parent, fileName, ".tmp")
        try {
            Files.writeString(temp, json.encodeToString(serializer, value))
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                // This fallback still replaces the old file, but not as one step.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move, the temporary file is already gone, so this only clears
            // what a failed write or move left behind.
            Files.deleteIfExists(temp)
        }
    }

    companion object {
        /** Names the folder settings files live in. */
        const val DIR_PROPERTY = "devtool.config.dir"

        /**
         * A file with keys the class lacks still loads; every field is written, including those
         * equal to their default.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        fun configDir(): Path =
            System.getProperty(DIR_PROPERTY)?.let { Paths.get(it) }
                ?: Paths.get(System.getProperty("user.home"), ".devtool")
    }
}
