/*
 * Holds a signature label, its parameter ranges, active index and documentation.
 */
package editor

data class DsSignature(
    val label: String,
    val parameters: List<IntRange>,
    val active: Int,
    val documentation: String,
)
