package ge.devtool.app.ui.chrome

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Placeholder icons: one solid shape each on a 16×16 grid, in a colour of its own. [Icon] tints
 * them when given a colour.
 */
object ConductorIcons {
    /** Triangle pointing right. */
    val play: ImageVector = icon("play", Color(0xFF22A35A)) {
        // All coordinates are on the 16×16 viewport set in [icon].
        moveTo(4f, 2f); lineTo(14f, 8f); lineTo(4f, 14f); close()
    }

    /** Square. */
    val copy: ImageVector = icon("copy", Color(0xFF3B82F6)) {
        moveTo(3f, 3f); lineTo(13f, 3f); lineTo(13f, 13f); lineTo(3f, 13f); close()
    }

    /** Upright board with a clip on top. */
    val paste: ImageVector = icon("paste", Color(0xFFD97706)) {
        moveTo(6f, 1f); lineTo(10f, 1f); lineTo(10f, 2f); lineTo(13f, 2f); lineTo(13f, 15f)
        lineTo(3f, 15f); lineTo(3f, 2f); lineTo(6f, 2f); close()
    }

    /** Arrow pointing up and right. */
    val openTab: ImageVector = icon("openTab", Color(0xFF8B5CF6)) {
        // The head is the corner from (7, 2) to (14, 9). The shaft runs diagonally from (11.5,
        // 6.5) and (9.5, 4.5) down to (5, 13) and (3, 11).
        moveTo(7f, 2f); lineTo(14f, 2f); lineTo(14f, 9f); lineTo(11.5f, 6.5f); lineTo(5f, 13f)
        lineTo(3f, 11f); lineTo(9.5f, 4.5f); close()
    }

    /** Circle. */
    val clock: ImageVector = icon("clock", Color(0xFF0EA5E9)) {
        // A full circle is drawn as two large arcs of radius 6, from (2, 8) to (14, 8) and back.
        // An arc whose start and end are the same point draws nothing.
        moveTo(2f, 8f); arcTo(6f, 6f, 0f, true, true, 14f, 8f); arcTo(6f, 6f, 0f, true, true, 2f, 8f); close()
    }

    /** Diamond. */
    val git: ImageVector = icon("git", Color(0xFFF05033)) {
        moveTo(8f, 1f); lineTo(15f, 8f); lineTo(8f, 15f); lineTo(1f, 8f); close()
    }

    /** Folder with a tab. */
    val folder: ImageVector = icon("folder", Color(0xFFE0B12E)) {
        // The tab slopes from (6, 3) down to (7.5, 5), where the body's top edge begins.
        moveTo(1f, 3f); lineTo(6f, 3f); lineTo(7.5f, 5f); lineTo(15f, 5f); lineTo(15f, 13f)
        lineTo(1f, 13f); close()
    }

    /** Chevron prompt. */
    val terminal: ImageVector = icon("terminal", Color(0xFF64748B)) {
        // The outer chevron runs 2→5 across, and the inner edge returns through the point (8, 8),
        // leaving a stroke 3 units wide.
        moveTo(2f, 3f); lineTo(5f, 3f); lineTo(11f, 8f); lineTo(5f, 13f); lineTo(2f, 13f)
        lineTo(8f, 8f); close()
    }

    /**
     * The 16×16 viewport matches the 16.dp default size, so one path unit is one dp at that size.
     * The fill colour is lost whenever [Icon] applies a tint.
     */
    private fun icon(name: String, color: Color, path: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 16.dp, 16.dp, 16f, 16f)
            .addPath(pathData = PathBuilder().apply(path).nodes, fill = SolidColor(color))
            .build()
}
