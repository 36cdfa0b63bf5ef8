/*
 * Three kinds of on-screen target, each paired with a fixed human-readable description.
 */
package editor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SemanticTarget {
    TEXT("text on screen"),
    ID("id on screen"),
    TEST_TAG("test tag on screen");

    private final String description;
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    /**
     * Each constant's description is set once here and never changes.
     */
    private SemanticTarget(String str) {
        this.description = str;
    }

    public final String getDescription() {
        return this.description;
    }
}
