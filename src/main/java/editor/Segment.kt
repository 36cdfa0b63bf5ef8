package editor

/**
 * The context at the cursor; [prefix] is the partial token and [replace] the range an accepted
 * completion replaces.
 */
sealed interface Segment {
    val prefix: String

    /**
     * afterBlock records whether the statement position follows a block.
     */
    data class Statement(override val prefix: String, val replace: IntRange, val afterBlock: Boolean) : Segment
    /**
     * root is null when the chain has no resolved call site to start from.
     */
    data class Chain(override val prefix: String, val replace: IntRange, val root: String?) : Segment
    data class Argument(override val prefix: String, val replace: IntRange, val call: DsCallSite) : Segment
    data class OptionValue(override val prefix: String, val replace: IntRange, val call: DsCallSite, val option: String) : Segment

    /**
     * Carries no call site, so suggestions here cannot depend on a call's options.
     */
    data class Expression(override val prefix: String, val replace: IntRange) : Segment

    /** Inside a string literal, optionally tied to a call and its option. */
    data class InString(override val prefix: String, val replace: IntRange, val call: DsCallSite?, val option: String?) : Segment

    data class Param(override val prefix: String, val replace: IntRange) : Segment
    /**
     * braced records whether the variable reference is written inside braces.
     */
    data class Variable(override val prefix: String, val replace: IntRange, val braced: Boolean) : Segment
    /**
     * None has an empty prefix and the empty range, so accepting anything here replaces no text.
     */
    data object None : Segment { override val prefix = ""; private val replace = IntRange.EMPTY }
}
