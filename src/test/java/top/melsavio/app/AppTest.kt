package top.melsavio.app

import android.os.Looper
import android.view.View
import android.view.WindowManager
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import overlay.OverlayTouchView

const val OVERLAY_DATA = "teleprompter_v2/overlay_data"

/** A reply to the Dart side's call: its value, error code and message, or not implemented. */
class Answer : MethodChannel.Result {
    var text: String? = null
    var value: Any? = null

    override fun success(result: Any?) {
        value = result
        text = "$result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        text = "error $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        text = "not implemented"
    }
}

/**
 * Plays an engine's Dart side on the Dart end of its pipe: calls the platform's channels, sends
 * overlay messages, and keeps each message that the platform sends (overlay payloads, forwarded
 * controls, interruption events) in heard, named by its channel.
 */
class DartEnd(private val messenger: BinaryMessenger, private val onHeard: (String, Any?) -> Unit = { _, _ -> }) {
    val heard = mutableListOf<Pair<String, Any?>>()
    private val overlayData = BasicMessageChannel(messenger, OVERLAY_DATA, StandardMessageCodec.INSTANCE)

    init {
        overlayData.setMessageHandler { message, reply ->
            hear(OVERLAY_DATA, message)
            reply.reply(null)
        }
        MethodChannel(messenger, "teleprompter_v2/overlay_control").setMethodCallHandler { call, result ->
            hear("teleprompter_v2/overlay_control", call.method to call.arguments)
            result.success(null)
        }
        messenger.setMessageHandler("teleprompter_v2/interruption") { event, _ ->
            hear("teleprompter_v2/interruption", StandardMethodCodec.INSTANCE.decodeEnvelope(event!!))
        }
    }

    private fun hear(channel: String, message: Any?) {
        heard += channel to message
        onHeard(channel, message)
    }

    fun call(channel: String, method: String, arguments: Any? = null): Answer =
        Answer().also { MethodChannel(messenger, channel).invokeMethod(method, arguments, it) }

    fun send(message: Map<String, Any?>) = overlayData.send(message, null)
}

/**
 * Starts the app as Android does (MainActivity through its lifecycle) and does Android's part for
 * OverlayService: a started intent creates and starts it, a stop destroys it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var activity: ActivityController<MainActivity>
    lateinit var dart: DartEnd
    var service: ServiceController<OverlayService>? = null
    open val onHeard: (String, Any?) -> Unit = { _, _ -> }

    @Before
    fun startApp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = DartEnd(dartMessenger("main"), onHeard)
    }

    @After
    fun stopApp() {
        service?.destroy()
        activity.destroy()
        OverlayService.uniformArmed = false
        OverlayService.lastPayload = null
    }

    fun dartMessenger(function: String): BinaryMessenger =
        DartExecutor.running.last { it.entrypoint?.dartEntrypointFunctionName == function }.dartMessenger

    fun runServices() {
        idle()
        shadowOf(app).nextStartedService?.let {
            service = Robolectric.buildService(OverlayService::class.java, it).create().startCommand(0, 1)
        }
        shadowOf(app).nextStoppedService?.let {
            service?.destroy()
            service = null
        }
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until each answer has come (a reply from another thread), 5 s at most. */
    fun awaitAnswers(vararg answers: Answer) =
        repeat(500) { if (answers.any { it.text == null }) Thread.sleep(10).also { idle() } }

    /** The overlay windows that the app has added. */
    fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.filterIsInstance<OverlayTouchView>()

    /** The overlay window's size and position: "width x height at (x, y)". */
    fun window(): String = (windows().single().layoutParams as WindowManager.LayoutParams)
        .run { "${width}x$height at ($x,$y)" }
}
