/*
 * Hosts a second Flutter engine inside a system overlay window, from a service kept in the
 * foreground by an ongoing notification. showOverlay starts that engine, opens a message channel
 * to it, wraps its FlutterView in an OverlayTouchView and adds it to the WindowManager. Drag,
 * pinch, minimize, restore and aspect messages then all change one shared LayoutParams object and
 * push it with updateViewLayout. Companion fields hold state that other code writes: the main
 * engine, the last payload sent to the overlay, the locked aspect intent and the uniform-advance
 * settings. A main-looper ticker moves the cached payload's cursor forward as time passes.
 */
package top.melsavio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.WindowManager
import android.widget.FrameLayout
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterSurfaceView
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import java.util.HashMap
import overlay.OverlayTouchView

/**
 * 悬浮窗 Service — 在系统级悬浮窗里展示第二个 FlutterEngine。
 *
 * 通信路线：
 *   主 → 副：payload 经 `teleprompter_v2/overlay_data` 通道推给副引擎，副引擎 ready 后 replay 最近一次 payload。
 *   副 → 主：副引擎在同一通道发 control 消息，本 Service 转发到主引擎的 `teleprompter_v2/overlay_control`。
 */
class OverlayService : Service() {

    companion object {
        /**
         * Only an intent with exactly this action makes onStartCommand build the window; any other
         * start is ignored apart from the log line.
         */
        const val ACTION_SHOW = "com.example.teleprompter_v2.SHOW_OVERLAY"
        /** Intent extra：是否以 presenter 入口启动副引擎。 */
        const val EXTRA_PRESENTER_MODE = "presenter_mode"

        private const val TAG = "TeleprompterOverlay"
        /**
         * Fixed id used by startForeground, so repeated starts update the same ongoing
         * notification.
         */
        private const val NOTIFICATION_ID = 8801
        private const val NOTIFICATION_CHANNEL_ID = "teleprompter_overlay"

        /** 主 FlutterEngine 引用，控制命令经它转发到主侧。 */
        @Volatile var mainEngine: FlutterEngine? = null

        /** 当前显示悬浮窗的 Service 实例（未显示时为 null）。 */
        @Volatile var currentInstance: OverlayService? = null

        /** 副引擎数据通道名。 */
        private const val OVERLAY_DATA_CHANNEL = "teleprompter_v2/overlay_data"

        /** 最近一次推送的载荷（副引擎 ready 后 replay 用） */
        @Volatile var lastPayload: Map<String, Any?>? = null

        /** 当前屏幕比例锁定意图。原始意图锁定，不受 root view 尺寸影响（最小化/还原保持不变）。 */
        @Volatile var desiredFull: Boolean = true
        /**
         * Stays 0 until applyAspect runs; computeAspectRect treats num or den ≤ 0 as full screen,
         * so the first window is full screen even when desiredFull is false.
         */
        @Volatile var desiredNum: Int = 0
        @Volatile var desiredDen: Int = 0

        /**
         * Words per minute; pushUniformCursor turns elapsed seconds into tokens at wpm/60 per
         * second.
         */
        @Volatile var uniformWpm: Int = 0
        /**
         * Token index at uniformStartEpochMs; the advance is added to it.
         */
        @Volatile var uniformStartToken: Int = 0
        /**
         * Upper cap on the computed cursor token, so the cursor stops at the last token however
         * long the ticker runs.
         */
        @Volatile var uniformMaxToken: Int = 0
        // 匀速推进起点时间（System.currentTimeMillis() 毫秒）。
        @Volatile var uniformStartEpochMs: Long = 0L
        /**
         * When false the ticker runnable exits without re-posting, which stops the loop even if
         * stopUniformTicker is never called.
         */
        @Volatile var uniformArmed: Boolean = false
    }

    /**
     * Set in onCreate and used for every addView, updateViewLayout and removeView, so all window
     * changes go through this one manager.
     */
    private var windowManager: WindowManager? = null
    private var rootView: OverlayTouchView? = null
    private var flutterView: FlutterView? = null
    private var flutterEngine: FlutterEngine? = null
    /**
     * The same object is passed to addView and then changed in place by drag, scale, minimize,
     * restore and applyAspect; a new object would not track the current position.
     */
    private var layoutParams: WindowManager.LayoutParams? = null
    // 最小化字段：minimized 标记当前是否最小化形态；保存展开状态的尺寸与位置供 restore 用。
    private var minimized: Boolean = false
    /**
     * Valid only while minimized is true; restoreOverlay copies these four values back into
     * layoutParams.
     */
    private var savedExpandedWidth: Int = 0
    private var savedExpandedHeight: Int = 0
    private var savedExpandedX: Int = 0
    private var savedExpandedY: Int = 0
    /** 副引擎数据通道，payload 经此推送。 */
    var dataChannel: BasicMessageChannel<Any>? = null

    /**
     * Bound to the main looper, so ticks run on the UI thread, the same thread that sends on the
     * channel and updates views.
     */
    val uniformHandler = Handler(Looper.getMainLooper())
    private var uniformRunnable: Runnable? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "OverlayService onCreate")
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Runs before any window exists, so the service is in the foreground even when showOverlay
        // later fails and calls stopSelf.
        startInForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand action=${intent?.action}")
        if (intent?.action == ACTION_SHOW) {
            // Defaults to false, so an intent without the extra starts the non-presenter entry
            // point.
            val presenterMode = intent.getBooleanExtra(EXTRA_PRESENTER_MODE, false)
            try {
                showOverlay(presenterMode)
            } catch (e: Exception) {
                Log.e(TAG, "showOverlay failed", e)
                // Any failure while building the engine, view or window ends the service;
                // onDestroy then tears down whatever was already created.
                stopSelf()
            }
        }
        // The system does not recreate the service after killing it; the overlay has to be shown
        // again by a new ACTION_SHOW intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.d(TAG, "OverlayService onDestroy")
        // Stopped first so no pending tick sends on dataChannel after the engine is destroyed
        // below.
        stopUniformTicker()

        // 拆 View
        try {
            // Removal can throw if the view was never added or is already gone; the catch lets the
            // engine teardown still run.
            rootView?.let { windowManager?.removeView(it) }
        } catch (e: Exception) {
            Log.w(TAG, "removeView failed (already removed?)", e)
        }
        try {
            // The view is detached before the engine is destroyed; each step has its own try so
            // one failure does not skip the rest.
            flutterView?.detachFromFlutterEngine()
        } catch (_: Exception) {}
        try {
            flutterEngine?.destroy()
        } catch (_: Exception) {}
        rootView = null
        flutterView = null
        flutterEngine = null
        dataChannel = null
        // Cleared last, after all fields are null, so outside code reading currentInstance no
        // longer reaches a torn-down service.
        currentInstance = null
        super.onDestroy()
    }

    /// presenterMode=true 时副引擎跑 overlay_main_presenter.dart，
    /// false 跑 overlay_main.dart。
    private fun showOverlay(presenterMode: Boolean = false) {
        // A second ACTION_SHOW while the window exists is ignored, including a different
        // presenterMode; the running entry point stays until the service is destroyed.
        if (rootView != null) {
            Log.d(TAG, "overlay already showing, skip")
            return
        }

        // 1. 启动第二个 FlutterEngine
        val loader = FlutterInjector.instance().flutterLoader()
        // The entry library and function are resolved inside the app's Dart bundle, so both names
        // must exist in the compiled Dart code.
        val bundlePath = loader.findAppBundlePath()
        val entryPoint = if (presenterMode) {
            Pair("package:teleprompter_v2/overlay_main_presenter.dart", "overlayPresenterMain")
        } else {
            Pair("package:teleprompter_v2/overlay_main.dart", "overlayMain")
        }
        val entryLib = entryPoint.first
        val entryFn = entryPoint.second
        Log.d(TAG, "showOverlay presenterMode=$presenterMode entry=$entryFn")
        val dartEntrypoint = io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint(
            bundlePath, entryLib, entryFn
        )

        // 用 FlutterEngineGroup 创建并运行副引擎。
        val engineGroup = FlutterEngineGroup(this, null)
        val opts = FlutterEngineGroup.Options(this)
        opts.setDartEntrypoint(dartEntrypoint)
        opts.setInitialRoute(null)

        // The engine starts running Dart here, before the channel handler is set, which is why the
        // Dart side announces itself with a ready message that triggers a replay.
        val engine = engineGroup.createAndRunEngine(opts)
        flutterEngine = engine

        // 副引擎显式注册插件。
        try {
            // A failure here is only logged; the overlay still shows, but Dart plugin calls from
            // the overlay engine may have no native side.
            io.flutter.plugins.GeneratedPluginRegistrant.registerWith(engine)
        } catch (e: Exception) {
            Log.w(TAG, "registerWith secondary engine failed (plugins fallback only via main)", e)
        }
        Log.d(TAG, "secondary FlutterEngine spawned")

        // 2. 副引擎数据通道：处理副侧发来的 ready / control / setAspect / set_drag_handle_rect 消息。
        val ch = BasicMessageChannel<Any>(
            engine.dartExecutor.binaryMessenger,
            OVERLAY_DATA_CHANNEL,
            StandardMessageCodec.INSTANCE
        )
        // Every message gets reply(null) at the end, whatever its type, so the Dart sender's await
        // always finishes; unknown types are ignored.
        ch.setMessageHandler { message, reply ->
            val map = message as? Map<*, *>
            val type = map?.get("type")
            if (type == "ready") {
                // 副引擎就绪后补发最近一次 payload
                Log.d(TAG, "secondary engine ready, replay lastPayload=${lastPayload != null}")
                // The cached payload is replayed because anything the main side pushed before this
                // engine was listening would otherwise be lost.
                lastPayload?.let { ch.send(it, null) }
            } else if (type == "control") {
                val action = map?.get("action") as? String
                val arg = map?.get("arg")
                Log.d(TAG, "overlay control action=$action arg=$arg")
                // minimize and restore are handled here and never reach the main engine; every
                // other non-null action is forwarded.
                if (action == "minimize") {
                    minimizeOverlay()
                } else if (action == "restore") {
                    restoreOverlay()
                } else if (action != null) {
                    forwardControlToMainEngine(action, arg)
                }
            } else if (type == "setAspect") {
                // Missing or mistyped fields fall back to non-full and 2:3; values must decode as
                // Int, so a number that arrives as a Long also falls back.
                val full = map?.get("full") as? Boolean ?: false
                val num = map?.get("num") as? Int ?: 2
                val den = map?.get("den") as? Int ?: 3
                Log.d(TAG, "overlay setAspect full=$full num=$num den=$den")
                applyAspect(full, num, den)
            } else if (type == "set_drag_handle_rect") {
                // clear set to true removes the handle; otherwise all four edges must be present
                // Ints or the previous rectangle is kept unchanged.
                if (map?.get("clear") == true) {
                    rootView?.handleBounds = null
                } else {
                    val left = map?.get("left") as? Int
                    val top = map?.get("top") as? Int
                    val right = map?.get("right") as? Int
                    val bottom = map?.get("bottom") as? Int
                    if (left != null && top != null && right != null && bottom != null) {
                        rootView?.handleBounds = RectF(
                            left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat()
                        )
                    }
                }
            }
            reply.reply(null)
        }
        dataChannel = ch

        // 3. 创建 FlutterView（透明 FlutterSurfaceView）并挂到副引擎
        val fv = FlutterView(this, FlutterSurfaceView(this, true))
        fv.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        fv.isFocusable = true
        fv.isFocusableInTouchMode = true
        fv.attachToFlutterEngine(engine)
        // 显式把副引擎生命周期推到 RESUMED。
        engine.lifecycleChannel.appIsResumed()
        flutterView = fv

        // 4. 用 OverlayTouchView 包住 FlutterView
        val container = OverlayTouchView(this)
        container.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        container.addView(fv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // 5. WindowManager.LayoutParams
        // 按当前比例意图计算尺寸与位置。
        val rect = computeAspectRect(desiredFull, desiredNum, desiredDen)
        // rect holds width, height, x and y in that order, as returned by computeAspectRect.
        val windowW = rect[0]
        val windowH = rect[1]
        // API 26+ 用 TYPE_APPLICATION_OVERLAY
        val winType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // FLAG_NOT_FOCUSABLE keeps key input with the app behind, and FLAG_LAYOUT_NO_LIMITS lets
        // the window be placed with no system clamping, which is why drag and scale clamp by hand.
        val params = WindowManager.LayoutParams(
            windowW, windowH, winType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            PixelFormat.TRANSLUCENT
        ).apply {
            // TOP|START：x/y 为距屏幕左上角的偏移。
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            // rect[2]/rect[3] 是居中位置（全屏时为原点）
            x = rect[2]
            y = rect[3]
        }
        // 拖拽：按位移移动窗口，限制在屏幕内（顶部留 40dp）。
        container.moveListener = { dx, dy ->
            val sw = resources.displayMetrics.widthPixels
            val sh = resources.displayMetrics.heightPixels
            val topInset = dp(40)
            params.x = (params.x + dx).coerceIn(0, (sw - params.width).coerceAtLeast(0))
            params.y = (params.y + dy).coerceIn(topInset, (sh - params.height).coerceAtLeast(topInset))
            try {
                windowManager?.updateViewLayout(container, params)
            } catch (_: Exception) {}
        }
        // 缩放：按比例缩放窗口，限制最小尺寸并保持在屏幕内。
        container.scaleCallback = { scale ->
            val minW = dp(260)
            val minH = dp(180)
            val topInset = dp(40)
            val sw = resources.displayMetrics.widthPixels
            val sh = resources.displayMetrics.heightPixels
            params.width = (params.width * scale).toInt().coerceIn(minW, sw)
            params.height = (params.height * scale).toInt().coerceIn(minH, sh)
            params.x = params.x.coerceIn(0, (sw - params.width).coerceAtLeast(0))
            params.y = params.y.coerceIn(topInset, (sh - params.height).coerceAtLeast(topInset))
            try {
                windowManager?.updateViewLayout(container, params)
            } catch (_: Exception) {}
        }

        Log.d(TAG, "addView size=${windowW}x${windowH} pos=(${params.x},${params.y})")
        // The window is added only after all listeners and params are set; if this throws,
        // rootView stays null, so a later ACTION_SHOW can try again.
        windowManager?.addView(container, params)
        rootView = container
        layoutParams = params
        currentInstance = this@OverlayService

        // 已 arm 匀速推进时立即启动 ticker。
        if (uniformArmed) ensureUniformTicker()

        Log.d(TAG, "Overlay shown with embedded FlutterView")
    }

    /* ── 最小化：收起成右侧窄条 ── */
    private fun minimizeOverlay() {
        // A second minimize would overwrite the saved expanded size with the collapsed one, so it
        // returns early.
        if (minimized) return
        val v = rootView ?: return
        val p = layoutParams ?: return

        // 保存展开状态
        savedExpandedWidth = p.width
        savedExpandedHeight = p.height
        savedExpandedX = p.x
        savedExpandedY = p.y

        val metrics = resources.displayMetrics
        val screenW = metrics.widthPixels
        val screenH = metrics.heightPixels

        // 收成右侧窄条 56×140dp，贴到右边缘垂直居中
        val collapsedW = dp(56)
        val collapsedH = dp(140)
        p.width = collapsedW
        p.height = collapsedH
        // x = screen width minus strip width places the strip flush with the right edge; y centres
        // it vertically.
        p.x = screenW - collapsedW
        p.y = (screenH - collapsedH) / 2

        try {
            windowManager?.updateViewLayout(v, p)
        } catch (e: Exception) {
            Log.w(TAG, "minimizeOverlay updateViewLayout failed", e)
        }

        // Set even if updateViewLayout failed, so restore can still run and put back the saved
        // values.
        minimized = true
        Log.d(TAG, "overlay minimized → ${p.width}x${p.height} at (${p.x},${p.y})")
    }

    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics
        ).toInt()
    }

    /* ── 匀速推进 tick：按 wpm 推算 cursorToken 推给副引擎 ── */
    fun ensureUniformTicker() {
        // Stopping first means repeated calls never leave two loops posting in parallel.
        stopUniformTicker()
        // 先立即推一次当前 cursorToken + sentenceId，再启动周期 tick。
        pushUniformCursor(force = true)
        val r = Runnable {
            if (!uniformArmed) return@Runnable
            pushUniformCursor(force = false)
            // Re-posts itself every 180 ms through the field; pushUniformCursor usually sends
            // nothing on a tick because it skips when the token has not grown.
            if (uniformArmed) uniformHandler.postDelayed(uniformRunnable!!, 180)
        }
        uniformRunnable = r
        uniformHandler.post(r)
    }

    fun stopUniformTicker() {
        uniformRunnable?.let { uniformHandler.removeCallbacks(it) }
        uniformRunnable = null
    }

    /**
     * With force false a message is sent only when the token has moved forward; force true sends
     * the current value even when it is unchanged.
     */
    private fun pushUniformCursor(force: Boolean = false) {
        // Returns without sending until a payload has been cached and the channel exists.
        val base = lastPayload ?: return
        val ch = dataChannel ?: return
        val elapsedSec = (System.currentTimeMillis() - uniformStartEpochMs).toDouble() / 1000.0
        // Example: wpm 150 and 4 seconds elapsed gives round(4 × 150 / 60) = 10 tokens; a start
        // token of 20 then gives 30, unless uniformMaxToken is lower.
        val advance = Math.round(elapsedSec * uniformWpm / 60.0).toInt()
        val nextToken = Math.min(uniformStartToken + advance, uniformMaxToken)
        // A payload with no Int cursorToken counts as Int.MIN_VALUE, so the first computed token
        // always counts as an advance.
        val currentToken = (base["cursorToken"] as? Int) ?: Int.MIN_VALUE
        if (!force && nextToken <= currentToken) return

        // 用 payload 里的 ranges 反查 sentenceId；没有 ranges 则不推送。
        @Suppress("UNCHECKED_CAST")
        val ranges = base["ranges"] as? List<List<Int>> ?: return
        val sentenceId = sidForToken(nextToken, ranges)

        // 先更新缓存，副引擎 ready 后 replay 能拿到最新 cursor。
        val updated = HashMap(base)
        updated["cursorToken"] = nextToken
        updated["sentenceId"] = sentenceId
        lastPayload = updated
        ch.send(updated, null)
    }

    /**
     * Returns a 1-based sentence number. Example: ranges [[0,5],[5,12]] and token 7 gives 2; token
     * -1 gives 1; token 20, past every end, also gives 2, the last sentence.
     */
    private fun sidForToken(token: Int, ranges: List<List<Int>>): Int {
        if (token < 0) return 1
        for (i in 0 until ranges.size) {
            val r = ranges[i]
            // r[1] 为第 i 句的结束 token（不含）
            if (r.size >= 2 && token < r[1]) return i + 1
        }
        return Math.max(1, ranges.size)
    }

    private fun restoreOverlay() {
        // Without a prior minimize the saved fields are not set, so restore does nothing.
        if (!minimized) return
        val v = rootView ?: return
        val p = layoutParams ?: return

        p.width = savedExpandedWidth
        p.height = savedExpandedHeight
        p.x = savedExpandedX
        p.y = savedExpandedY

        try {
            windowManager?.updateViewLayout(v, p)
        } catch (e: Exception) {
            Log.w(TAG, "restoreOverlay updateViewLayout failed", e)
        }

        minimized = false
        Log.d(TAG, "overlay restored → ${p.width}x${p.height} at (${p.x},${p.y})")
    }

    /**
     * 比例设置引擎。
     *   全屏 → 盖满屏幕。
     *   小方块 → 85% 屏高，按 num:den 算宽，超出屏宽则改用屏宽反推高度。
     * 居中显示。
     */
    private fun computeAspectRect(full: Boolean, num: Int, den: Int): IntArray {
        // Example: 1080×2400 at 2:3 gives maxH 2040 and w 1360, wider than the screen, so w
        // becomes 1080, h = 3 × 1080 / 2 = 1620, x 0, y 390. At 1080×1920 and 9:16 it gives
        // 918×1632 at (81, 144).
        val metrics = resources.displayMetrics
        val sw = metrics.widthPixels
        val sh = metrics.heightPixels
        if (full || num <= 0 || den <= 0) {
            return intArrayOf(sw, sh, 0, 0)
        }
        // 85% of screen height is the starting height; integer division rounds the derived side
        // down.
        val maxH = (sh * 0.85).toInt()
        var w = maxH * num / den
        var h = maxH
        if (w > sw) {
            w = sw
            h = den * sw / num
        }
        val x = (sw - w) / 2
        val y = (sh - h) / 2
        return intArrayOf(w, h, x, y)
    }

    /**
     * 比例设置：缓存意图 + 应用。
     */
    internal fun applyAspect(full: Boolean, num: Int, den: Int) {
        // The intent is stored even when no window exists, so the next showOverlay opens at this
        // aspect.
        desiredFull = full
        desiredNum = num
        desiredDen = den
        val p = layoutParams ?: return
        val v = rootView ?: return
        // Sets size and position together and recentres the window, discarding any drag or pinch
        // change; a minimized window is expanded by this too, so minimized is cleared.
        val rect = computeAspectRect(full, num, den)
        p.width = rect[0]
        p.height = rect[1]
        p.x = rect[2]
        p.y = rect[3]
        try {
            windowManager?.updateViewLayout(v, p)
        } catch (e: Exception) {
            Log.w(TAG, "applyAspect updateViewLayout failed", e)
        }
        minimized = false
    }

    /**
     * 副引擎发回的控制命令 → 转发到主引擎 overlay_control channel。
     * 部分命令先把 MainActivity 拉到前台。
     */
    private fun forwardControlToMainEngine(action: String, arg: Any? = null) {
        // 需要主界面的命令：先把 MainActivity 拉到前台。
        when (action) {
            "exit_overlay_to_fullscreen",
            "return_fullscreen",
            "open_settings",
            "open_style",
            "show_script_picker" -> {
                try {
                    // SINGLE_TOP reuses an existing MainActivity at the top of its task; NEW_TASK
                    // is needed because a Service has no task of its own.
                    val intent = Intent(this, MainActivity::class.java).apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                    }
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.w(TAG, "startActivity to bring MainActivity to front failed", e)
                }
            }
        }
        // With no main engine set the action is dropped after logging; the Activity launch above
        // has already happened.
        val eng = mainEngine ?: run {
            Log.w(TAG, "forwardControlToMainEngine: mainEngine null, action=$action drop")
            return
        }
        // A new channel object is made per call; invokeMethod passes null as the result callback,
        // so any reply or error from the main side is not seen.
        MethodChannel(
            eng.dartExecutor.binaryMessenger,
            "teleprompter_v2/overlay_control"
        ).invokeMethod(action, arg, null)
    }

    private fun startInForeground() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; the check returns early when the channel
        // is already there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                val ch = NotificationChannel(NOTIFICATION_CHANNEL_ID, "悬浮窗", NotificationManager.IMPORTANCE_LOW)
                ch.setShowBadge(false)
                ch.setSound(null, null)
                nm.createNotificationChannel(ch)
            }
        }
        // 点击通知拉起 MainActivity。
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            // Tapping the notification brings MainActivity forward using the same flags as the
            // forwarded commands.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 0.
        val contentPi = PendingIntent.getActivity(
            this,
            0,
            mainIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("悬浮窗")
            .setContentText("提词稿正在悬浮显示")
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentIntent(contentPi)
            .setOngoing(true)
            .build()

        // The notification is posted with the fixed NOTIFICATION_ID; on API 34 and above the
        // foreground-service type that the manifest declares is passed too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }
}
