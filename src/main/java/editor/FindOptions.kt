/*
 * Search switches for case, regex and whole-word matching; all default off.
 */
package editor

data class FindOptions(val matchCase: Boolean = false, val regex: Boolean = false, val wholeWord: Boolean = false)
