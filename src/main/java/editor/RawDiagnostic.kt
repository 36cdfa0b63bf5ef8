package editor

/** A parser finding over [start, end) of the source. */
data class RawDiagnostic(
    val start: Int,
    val end: Int,
    val severity: RawSeverity,
    val message: String,
    val code: String? = null,
)

/**
 * Declaration order fixes each ordinal: ERROR 0, WARNING 1, INFO 2.
 */
enum class RawSeverity { ERROR, WARNING, INFO }
