package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * A thin full-height strip with a colored marker per diagnostic, placed proportionally to its
 * bucket. Tapping on the strip reports the proportional row of the tap ([onBarTap]).
 *
 * @param maxCount denominator of the proportion (at least 1 is used).
 * @param bucketOf maps the diagnostic's start line to its row on the strip.
 */
@Composable
fun SeverityChart(
    diagnostics: List<Diagnostic>,
    maxCount: Int,
    bucketOf: (Int) -> Int,
    onBarTap: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A zero or negative maxCount would divide by zero in drawBars and make the tap range empty,
    // so 1 is the floor.
    val max = maxCount.coerceAtLeast(1)
    // Negative start lines are clamped to 0 before bucketing; the bucket result itself is not
    // clamped, so a bucket at or above max draws at or below the strip's bottom edge.
    val buckets: List<Pair<Int, DiagnosticSeverity>> = diagnostics.map { bucketOf(it.range.first.coerceAtLeast(0)) to it.severity }
    var colors = SeverityColors
    val errorColor = colors.error
    val warningColor = colors.warning
    val infoColor = colors.info
    var stripBg = Color(0x22000000)
    val currentOnBarTap by rememberUpdatedState(onBarTap)
    Box(
        modifier
            .width(8.dp)
            .fillMaxHeight()
            .background(stripBg)
            .pointerInput(diagnostics, max) {
                // The gesture block restarts only when diagnostics or max change; a tap reaches the
                // latest onBarTap.
                detectTapGestures(
                    onTap = { offset ->
                        val rel = (offset.y / size.height).coerceIn(0f, 1f)
                        val line = (rel * max).toInt().coerceIn(0, max - 1)
                        currentOnBarTap(line)
                    }
                )
            }
            .drawBehind { drawBars(buckets, max, errorColor, warningColor, infoColor, this) }
    )
}

/** Draws one full-width marker per bucket at `y = bucket / max · height`. */
private fun drawBars(
    buckets: List<Pair<Int, DiagnosticSeverity>>,
    max: Int,
    errorColor: Color,
    warningColor: Color,
    infoColor: Color,
    scope: DrawScope,
) {
    val h = scope.size.height
    // Skips drawing before the strip has been measured to a real height.
    if (h <= 0f) return
    // Each marker is 3dp tall.
    val thickness = scope.run { 3.dp.toPx() }
    for ((b, severity) in buckets) {
        // With max 10, bucket 4 on a 200px strip gives ratio 0.4 and y 80px.
        val ratio = b.toFloat() / max
        val y = ratio * h
        val color = when (severity) {
            DiagnosticSeverity.Error -> errorColor
            DiagnosticSeverity.Warning -> warningColor
            DiagnosticSeverity.Info -> infoColor
        }
        scope.drawRect(color = color, topLeft = Offset(0f, y), size = Size(scope.size.width, thickness))
    }
}
