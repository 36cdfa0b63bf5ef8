package ge.devtool.app.ui.chrome

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Tags the element with a stable id, so tests can find it. */
fun Modifier.uiId(id: String): Modifier = testTag(id)
