package editor

/** A value function usable in conditions and arguments, e.g. `visible(element)`; [params] is a sample argument. */
data class QueryFunction(val name: String, val params: String, val doc: String)
