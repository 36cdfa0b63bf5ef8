/*
 * Plain record of one editor diagnostic, with optional quick fixes and code.
 */
package editor

data class Diagnostic(
    val range: IntRange,
    val severity: DiagnosticSeverity,
    val message: String,
    val fixes: List<QuickFix> = emptyList(),
    val code: String? = null
)
