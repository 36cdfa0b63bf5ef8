/*
 * Forwards primary and secondary text actions to one replaceable listener, reporting false when no
 * listener is set.
 */
package editor

/**
 * Small bridge used to expose editor-bound actions to external callers.
 */
class ActionDelegate {
  /**
   * Only one listener is held; each setListener call replaces the previous one, and null clears
   * it.
   */
  private var listener: ActionListener? = null

  fun setListener(value: ActionListener?) {
    listener = value
  }

  fun onSecondaryAction(value: String): Boolean {
    return listener?.onSecondaryAction(value) ?: false
  }

  fun onPrimaryAction(value: String): Boolean {
    return listener?.onPrimaryAction(value) ?: false
  }

  interface ActionListener {
    fun onPrimaryAction(text: String): Boolean
    fun onSecondaryAction(text: String): Boolean
  }
}
