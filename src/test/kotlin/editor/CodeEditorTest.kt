package editor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class CodeEditorTest {
    @Test
    fun typedStepGetsItsDiagnosticAndCompletion() = editorTest("launchApp(\"com.shop\")\n") { host ->
        caret(host.text.value.length)
        field().performTextInput("ta")
        settle()
        assertEquals("launchApp(\"com.shop\")\nta", host.text.value)
        onNodeWithText("unknown command `ta`", useUnmergedTree = true).assertExists()
        onNode(hasText("tap"), useUnmergedTree = true).assertExists()
    }
}
