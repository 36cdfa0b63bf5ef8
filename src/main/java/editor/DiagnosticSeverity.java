/*
 * Defines three diagnostic severity levels in the fixed order Error, Warning, Info.
 */
package editor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DiagnosticSeverity {
    Error,
    Warning,
    Info;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
