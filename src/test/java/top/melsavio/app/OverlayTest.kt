/*
 * Drives the overlay from the main engine's overlay channel and from the overlay engine's own
 * DartEnd. It checks the foreground service, the chosen entry point, the pushed payloads, the
 * aspect sizing and the window's touch handling. show sets the aspect before showing, then runs
 * the service and attaches to the new overlay engine. Tests then read window() as "width x height
 * at (x, y)" on the 320x470 screen.
 */
package top.melsavio.app

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class OverlayTest : AppTest() {
    private lateinit var overlay: DartEnd

    private fun overlayCall(method: String, arguments: Any? = null) = dart.call("teleprompter_v2/overlay", method, arguments)

    /** Shows the overlay at 2:3 (266x399 at (27,35) on Robolectric's 320x470 screen). */
    private fun show(presenterMode: Boolean = false, aspect: Map<String, Any> = mapOf("full" to false, "num" to 2, "den" to 3)) {
        overlayCall("setAspect", aspect)
        overlayCall("showOverlay", mapOf("presenterMode" to presenterMode))
        // runServices creates and starts OverlayService from the started intent; that makes the
        // overlay engine, which dartMessenger then finds by its entry function name.
        runServices()
        overlay = DartEnd(dartMessenger(if (presenterMode) "overlayPresenterMain" else "overlayMain"))
    }

    /**
     * Each heard message is read as a payload map and shortened to "cursorToken/sentenceId".
     */
    private fun payloads() = overlay.heard.map { (it.second as Map<*, *>).let { p -> "${p["cursorToken"]}/${p["sentenceId"]}" } }

    @Test
    fun showOverlayRunsForegroundServiceEngineAndWindowAtStoredAspect() {
        show(presenterMode = true)
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("teleprompter_overlay", notification.channelId)
        val declared = app.packageManager.getServiceInfo(ComponentName(app, OverlayService::class.java), 0).foregroundServiceType
        // The running service's foreground type must match the one declared for it, which is
        // special use.
        assertEquals(declared, service!!.get().foregroundServiceType)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, declared)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("package:teleprompter_v2/overlay_main_presenter.dart",
            DartExecutor.running.last().entrypoint!!.dartEntrypointLibrary)
        assertEquals("266x399 at (27,35)", window())
    }

    @Test
    fun plainShowRunsOverlayMain() {
        show()
        assertEquals("package:teleprompter_v2/overlay_main.dart", DartExecutor.running.last().entrypoint!!.dartEntrypointLibrary)
    }

    @Test
    fun updateOverlayKeepsPayloadAndPushesItWithGivenOptionalKeys() {
        show()
        overlayCall("updateOverlay", mapOf("sentences" to listOf("a"), "cursorToken" to 3, "fontSizeLevel" to 2))
        val expected = mapOf(
            "sentences" to listOf("a"), "sentenceId" to 0, "cursorToken" to 3, "ranges" to listOf<Any>(),
            "recording" to false, "interrupted" to false, "forbiddenTerm" to "", "forbiddenSuggestion" to "",
            "fontSizeLevel" to 2,
        )
        // Keys absent from the update get defaults (sentenceId 0, empty ranges, false flags, empty
        // strings), and fontSizeLevel is present because it was given.
        assertEquals(expected, OverlayService.lastPayload)
        assertEquals(listOf(OVERLAY_DATA to expected), overlay.heard)
    }

    @Test
    fun readyReplaysLastPayload() {
        overlayCall("updateOverlay", mapOf("cursorToken" to 7))
        show()
        // The payload stored before the overlay existed is pushed again when the overlay reports
        // ready, which gives "7/0".
        overlay.send(mapOf("type" to "ready"))
        assertEquals(listOf("7/0"), payloads())
    }

    @Test
    fun setAspectResizesAndCentresRunningWindow() {
        show()
        overlayCall("setAspect", mapOf("full" to false, "num" to 9, "den" to 16))
        // The height stays 399 and the window is recentred: 399·9/16 gives 224, and (320−224)/2 =
        // 48.
        assertEquals("224x399 at (48,35)", window())
        overlayCall("setAspect", mapOf("full" to true))
        assertEquals("320x470 at (0,0)", window())
    }

    @Test
    fun setAspectFromOverlayDefaultsToTwoByThree() {
        show(aspect = mapOf("full" to true))
        overlay.send(mapOf("type" to "setAspect"))
        // A setAspect message with no ratio falls back to 2:3, the 266x399 size.
        assertEquals("266x399 at (27,35)", window())
    }

    @Test
    fun uniformScrollAdvancesAtWpmCappedWithSentenceIdUntilStopped() {
        show()
        overlayCall("updateOverlay", mapOf("cursorToken" to 0, "ranges" to listOf(listOf(0, 3), listOf(3, 12))))
        overlay.heard.clear()
        val now = System.currentTimeMillis()
        // At 60 wpm the cursor moves one token a second. A start 2 s back gives token 2, and about
        // 4 s back, after the sleep, gives token 4.
        overlayCall("startUniformScroll", mapOf<String, Any>("startEpochMs" to now - 2000, "startToken" to 0, "wpm" to 60, "maxToken" to 100))
        idle()
        Thread.sleep(2000)
        idle(180)
        overlayCall("stopUniformScroll")
        // After the stop, no tick is left on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        // A start 100 s back would reach token 100, but maxToken caps it at 2, which gives the
        // last "2/1".
        overlayCall("startUniformScroll", mapOf<String, Any>("startEpochMs" to now - 100_000, "startToken" to 0, "wpm" to 60, "maxToken" to 2))
        overlayCall("stopUniformScroll")
        assertEquals(listOf("2/1", "4/2", "2/1"), payloads())
    }

    @Test
    fun hideOverlayStopsServiceRemovesWindowAndEngine() {
        show()
        overlayCall("hideOverlay")
        // The stop takes effect only once runServices destroys the service.
        runServices()
        assertEquals(listOf<Any>(), windows())
        assertTrue(DartExecutor.running.none { it.entrypoint!!.dartEntrypointFunctionName == "overlayMain" })
        assertNull(OverlayService.currentInstance)
    }

    @Test
    fun minimizeCollapsesToRightEdgeStripAndRestoreBringsWindowBack() {
        show()
        overlay.send(mapOf("type" to "control", "action" to "minimize"))
        // The strip sits on the right edge, centred vertically: 320−56 = 264 and (470−140)/2 =
        // 165.
        assertEquals("56x140 at (264,165)", window())
        overlay.send(mapOf("type" to "control", "action" to "restore"))
        assertEquals("266x399 at (27,35)", window())
        // Minimize and restore stay on the platform side, so nothing reaches the main engine.
        assertEquals(listOf<Any>(), dart.heard)
    }

    @Test
    fun otherControlsReachMainEngineAndSomeBringMainActivityForward() {
        show()
        overlay.send(mapOf("type" to "control", "action" to "toggle_play", "arg" to 1))
        // toggle_play is forwarded with its argument but starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
        overlay.send(mapOf("type" to "control", "action" to "open_settings"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, started.flags)
        val control = "teleprompter_v2/overlay_control"
        assertEquals(listOf(control to ("toggle_play" to 1), control to ("open_settings" to null)), dart.heard)
    }

    @Test
    fun notificationTapOpensMainActivity() {
        show()
        shadowOf(service!!.get()).lastForegroundNotification.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun touch(action: Int, vararg points: Pair<Int, Int>) {
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        // Pointer ids follow their index: 0 for the first finger and 1 for the second.
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first.toFloat(); y = points[it].second.toFloat() } }
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        windows().single().dispatchTouchEvent(event)
    }

    private fun drag(from: Pair<Int, Int>, vararg moves: Pair<Int, Int>, pressMillis: Long = 0) {
        touch(MotionEvent.ACTION_DOWN, from)
        idle(pressMillis)
        moves.forEach { touch(MotionEvent.ACTION_MOVE, it) }
        // The lift happens at the last move, so at least one move must be given.
        touch(MotionEvent.ACTION_UP, moves.last())
    }

    @Test
    fun handleRectDragsAtOnceOnScreenAndClearRemovesIt() {
        show()
        overlay.send(mapOf("type" to "set_drag_handle_rect", "left" to 0, "top" to 0, "right" to 100, "bottom" to 40))
        drag(10 to 10, 20 to 15, 30 to 30)
        // Inside the handle the window follows the finger at once: a move of (20, 20) takes it
        // from (27,35) to (47,55).
        assertEquals("266x399 at (47,55)", window())
        drag(10 to 10, 200 to -100)
        // A move of (190, −110) would take the window off screen, so x stops at 320−266 = 54 and y
        // at 40.
        assertEquals("266x399 at (54,40)", window())
        overlay.send(mapOf("type" to "set_drag_handle_rect", "clear" to true))
        drag(10 to 10, 0 to 30)
        // With the handle cleared, a short drag with no hold leaves the window where it was.
        assertEquals("266x399 at (54,40)", window())
    }

    @Test
    fun longPressDragsButEarlierSlideStaysWithContent() {
        show()
        touch(MotionEvent.ACTION_DOWN, 150 to 200)
        touch(MotionEvent.ACTION_MOVE, 170 to 200)
        idle(300)
        touch(MotionEvent.ACTION_MOVE, 190 to 210)
        touch(MotionEvent.ACTION_UP, 190 to 210)
        // Moving 20 px before the wait makes the gesture a slide, so the window stays put.
        assertEquals("266x399 at (27,35)", window())
        drag(150 to 200, 160 to 205, 165 to 215, pressMillis = 220)
        // After a 220 ms hold the moves drag the window: (15, 15) takes it to (42,50).
        assertEquals("266x399 at (42,50)", window())
    }

    @Test
    fun pinchScalesWithinMinimumAndScreen() {
        show()
        touch(MotionEvent.ACTION_DOWN, 10 to 10)
        // The second finger's down action carries pointer index 1 in the action's index bits.
        val pointerDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(pointerDown, 10 to 10, 310 to 460)
        touch(MotionEvent.ACTION_MOVE, 60 to 85, 260 to 385)
        touch(MotionEvent.ACTION_MOVE, 85 to 122, 235 to 347)
        // The fingers close to half their starting spread (300x450 down to 150x225), yet the
        // window stops at 260x299.
        assertEquals("260x299 at (27,40)", window())
        touch(MotionEvent.ACTION_MOVE, 10 to 10, 310 to 460)
        // Spreading back to the first spread caps the window at the full 320x470 screen.
        assertEquals("320x470 at (0,40)", window())
    }
}
