/*
 * Immutable pair of start and end ints with value-based equality, hashing and text form.
 */
package editor;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class SelectionStep {
    private final int end;
    private final int start;

    /**
     * Start and end are stored as given, with no check on their order or sign.
     */
    public SelectionStep(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public final int getStart() {
        return this.start;
    }

    public final int getEnd() {
        return this.end;
    }

    @Override
    public String toString() {
        return "DsSelectionStep(start=" + this.start + ", end=" + this.end + ")";
    }

    @Override
    public int hashCode() {
        // Combines the fields as 31*start+end, so (1,2) hashes to 33 and equal steps always hash
        // alike.
        return (Integer.hashCode(this.start) * 31) + Integer.hashCode(this.end);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SelectionStep)) {
            return false;
        }
        SelectionStep selectionStep = (SelectionStep) other;
        // Both fields must match, and order matters: (1,2) is not equal to (2,1).
        if (this.start != selectionStep.start) {
            return false;
        }
        return this.end == selectionStep.end;
    }
}
