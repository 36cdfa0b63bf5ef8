/*
 * Checks that ConfigStore loads and saves ZoomSettings as JSON and falls back to the defaults on
 * bad input. It also checks ZoomController's clamping, rounding and delayed saving, run against a
 * TestScope's virtual clock, and how ScrollThrottle decides when a Ctrl-scroll becomes a zoom.
 */
package editor

import ge.devtool.app.storage.ConfigStore
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

@OptIn(ExperimentalCoroutinesApi::class)
class SettingsRulesTest {
    /**
     * Deletes, and optionally seeds, the file under testConfigDir before the store is built, so
     * each case starts from a known file.
     */
    private fun store(name: String, content: String? = null): ConfigStore<ZoomSettings> {
        val file = testConfigDir.resolve(name)
        Files.deleteIfExists(file)
        if (content != null) Files.writeString(file, content)
        return ConfigStore(name, ZoomSettings.serializer(), ZoomSettings())
    }

    @Test
    fun configStoreFallsBackToTheDefaultAndRoundTrips() {
        assertEquals(1f, store("missing.json").load().zoom)
        // Cut-off JSON falls back to the default 1 instead of failing, and an unknown key such as
        // theme is ignored.
        assertEquals(1f, store("corrupt.json", "{\"zoom\": ").load().zoom)
        assertEquals(1.5f, store("extra.json", "{\"zoom\": 1.5, \"theme\": \"dark\"}").load().zoom)
        val saved = store("saved.json")
        saved.save(ZoomSettings(1.7f))
        assertEquals(1.7f, saved.load().zoom)
    }

    @Test
    fun zoomIsClampedRoundedAndSavedOnceAfterABurst() {
        val scope = TestScope()
        val file = store("zoom-rules.json", "{\"zoom\": 3.5}")
        val zoom = ZoomController(file, scope)
        // The stored 3.5 is clamped to 2 when loaded, and zoomIn at that top stays at 2; below,
        // 0.2 is raised to 1.
        assertEquals(2f, zoom.zoom.value)
        zoom.zoomIn()
        assertEquals(2f, zoom.zoom.value)
        zoom.setZoom(0.2f)
        assertEquals(1f, zoom.zoom.value)
        zoom.setZoom(1.234f)
        // 1.234 rounds to two decimals, 1.23; each zoomOut then takes 0.1, giving 1.03 after two.
        assertEquals(1.23f, zoom.zoom.value)
        zoom.zoomOut()
        zoom.zoomOut()
        assertEquals(1.03f, zoom.zoom.value)
        // At 400 ms the file still holds 3.5 and by 600 ms it holds 1.03, so the save waits until
        // the changes stop.
        scope.advanceTimeBy(400)
        scope.runCurrent()
        assertEquals(3.5f, file.load().zoom)
        scope.advanceTimeBy(200)
        scope.runCurrent()
        assertEquals(1.03f, file.load().zoom)
        // Small wheel steps add up instead of each rounding away; pinches count only over the editor.
        zoom.resetZoom()
        // Ten -0.1 wheel steps end at 1.03.
        repeat(10) { zoom.zoomByScroll(-0.1f) }
        assertEquals(1.03f, zoom.zoom.value)
        // Before setActive(true) a pinch changes nothing; once active, a 0.2 pinch moves 1.03 to
        // about 1.14, checked within 0.001.
        zoom.zoomByPinch(0.5)
        assertEquals(1.03f, zoom.zoom.value)
        zoom.setActive(true)
        zoom.zoomByPinch(0.2)
        assertEquals(1.14f, zoom.zoom.value, 0.001f)
    }

    @Test
    fun ctrlScrollZoomsOnlyWhenCtrlHeldSinceTheGestureStarted() {
        val throttle = ScrollThrottle()
        // debounce takes whether Ctrl is held and a time in ms, and returns true only when the
        // scroll should zoom.
        assertFalse(throttle.debounce(false, 0))
        // Ctrl pressed mid-scroll: the scroll keeps scrolling until it pauses for 300 ms.
        assertFalse(throttle.debounce(true, 100))
        // 350 is only 250 ms after 100, so the scroll goes on; at 700 the gap is 350 ms, over 300,
        // so Ctrl-scroll now zooms, and releasing Ctrl at 750 ends it.
        assertFalse(throttle.debounce(true, 350))
        assertTrue(throttle.debounce(true, 700))
        assertFalse(throttle.debounce(false, 750))
    }
}
