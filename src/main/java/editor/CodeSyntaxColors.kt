package editor

import androidx.compose.ui.graphics.Color

/** Syntax colors for CodeEditor. */
data class CodeSyntaxColors(
    val comment: Color,
    val key: Color,
    val command: Color,
    val keyword: Color = command,
    val string: Color,
    val number: Color,
    val bool: Color,
    val appId: Color,
    val separator: Color,
    val placeholder: Color,
    val profileRef: Color,
    val bracketMatch: Color,
    val findMatch: Color,
    val findCurrent: Color,
    val error: Color,
    val warning: Color,
    val info: Color
)
