/*
 * Lists ten token categories, such as commands, options and variables, in a fixed declaration
 * order.
 */
package editor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TokenType {
    COMMAND,
    KEYWORD,
    OPTION,
    VALUE,
    SELECTOR,
    MODIFIER,
    PARAM,
    TRANSLATION,
    VARIABLE,
    TEXT;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
