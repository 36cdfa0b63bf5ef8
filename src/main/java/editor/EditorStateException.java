/*
 * An unchecked exception carrying no message or cause, so callers need not declare it.
 */
package editor;

final class EditorStateException extends RuntimeException {
    public EditorStateException() {
    }
}
