/*
 * Hosts the Flutter engine and exposes native features to Dart over several method channels and
 * one event channel, all registered in configureFlutterEngine. Each method handler answers its
 * Result with success, error or notImplemented. The overlay handlers and the pay handler share
 * state through static fields on OverlayService and WechatPayState. The overlay handlers store the
 * latest payload, aspect and scroll settings there even when no overlay runs, and the pay handler
 * parks its Result there instead of answering it, except on failure or replacement. Asset copies
 * run on one background thread and post their answer back to the UI thread, while audio-focus
 * changes reach Dart only while a listener is subscribed.
 */
package top.melsavio.app

import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import overlay.SignatureVerifier
import payment.WechatPayState

/**
 * Implements StreamHandler itself so the interruption EventChannel can use this activity as its
 * handler; onListen and onCancel pair each audio-focus request with its release.
 */
class MainActivity : FlutterActivity(), EventChannel.StreamHandler {
    /**
     * Channel names must match the strings the Dart side uses exactly, so renaming one here needs
     * the same change there.
     */
    private val assetCopyChannelName = "teleprompter_v2/asset_copy"
    private val deviceInfoChannelName = "teleprompter_v2/device_info"
    private val integrityChannelName = "top.melsavio/integrity"
    private val interruptionChannelName = "teleprompter_v2/interruption"
    private val appSettingsChannelName = "teleprompter_v2/app_settings"
    private val overlayChannelName = "teleprompter_v2/overlay"
    private val wechatPayChannelName = "teleprompter_v2/wechat_pay"
    private val reviewChannelName = "top.melsavio/review"
    /**
     * One thread, so asset copies run one at a time in the order they arrive.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Non-null only between onListen and onCancel; focus changes that arrive outside that window
     * are dropped by the listener's safe call.
     */
    private var interruptionSink: EventChannel.EventSink? = null

    override fun onDestroy() {
        // shutdownNow discards queued copies and interrupts a running one; a copy cut off before
        // its move leaves a .tmp file, which the next copy to the same path deletes first.
        ioExecutor.shutdownNow()
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Hands the engine to OverlayService through a static field before any channel is
        // registered.
        OverlayService.mainEngine = flutterEngine
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // Signature integrity status
        MethodChannel(messenger, integrityChannelName).setMethodCallHandler { call, result ->
            if (call.method == "getStatus") {
                val expectedFingerprints = SignatureVerifier.expectedSignatures
                val isDebug = try {
                    (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                } catch (t: Throwable) {
                    // If reading the flags throws, the build counts as debuggable, which makes the
                    // check below pass.
                    true
                }

                // Pass on debuggable builds, when no fingerprints are found or the check
                // throws, and when any fingerprint matches an expected one
                val isSafe = if (isDebug) {
                    true
                } else {
                    try {
                        val fingerprints = SignatureVerifier.getSignatureHashes(this)
                        // Example: fingerprints [A, B] where the expected set holds B gives true,
                        // [A] where it does not hold A gives false, and an empty list gives true.
                        if (fingerprints.isEmpty()) true else fingerprints.any { fingerprint ->
                            expectedFingerprints.contains(fingerprint)
                        }
                    } catch (t: Throwable) {
                        true
                    }
                }

                // Also report the current fingerprints
                val sigs = SignatureVerifier.getSignatureHashes(this)
                result.success(mapOf("ok" to isSafe, "fingerprints" to sigs))
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(messenger, assetCopyChannelName).setMethodCallHandler { call, result ->
            if (call.method != "copyAssetToFs") {
                result.notImplemented()
                return@setMethodCallHandler
            }

            // Both arguments are checked before any work is queued, so a missing one is answered
            // at once with BAD_ARGS.
            val assetKey = call.argument<String>("assetKey")
            val dstPath = call.argument<String>("dstPath")
            if (assetKey == null || dstPath == null) {
                result.error("BAD_ARGS", "assetKey and dstPath required", null)
                return@setMethodCallHandler
            }

            ioExecutor.execute {
                try {
                    val copied = copyAssetToFsBlocking(assetKey, dstPath)
                    // Flutter results must be answered on the platform thread, so the outcome
                    // computed on ioExecutor is posted back with runOnUiThread.
                    runOnUiThread { result.success(copied) }
                } catch (error: Exception) {
                    // Only Exception is caught; error.message may be null and is passed through as
                    // the error message.
                    runOnUiThread { result.error("COPY_FAILED", error.message, null) }
                }
            }
        }

        EventChannel(messenger, interruptionChannelName).setStreamHandler(this)

        MethodChannel(messenger, appSettingsChannelName).setMethodCallHandler { call, result ->
            if (call.method != "openAppDetailsSettings") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            try {
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null),
                )
                // NEW_TASK lets the settings screen start as its own task; a failure to start it
                // becomes OPEN_FAILED.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                result.success(true)
            } catch (error: Exception) {
                result.error("OPEN_FAILED", error.message, null)
            }
        }

        MethodChannel(messenger, overlayChannelName).setMethodCallHandler { call, result ->
            when (call.method) {
                "isPermissionGranted" -> result.success(Settings.canDrawOverlays(this))
                "showOverlay" -> try {
                    // A missing presenterMode defaults to false and reaches the service as the
                    // presenter_mode extra.
                    val presenter = call.argument<Boolean>("presenterMode") ?: false
                    val intent = Intent(this, OverlayService::class.java)
                        .setAction("com.example.teleprompter_v2.SHOW_OVERLAY")
                        .putExtra("presenter_mode", presenter)
                    // From API 26 a background-started service must be started as a foreground
                    // service, and Android expects it to call startForeground soon after.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent)
                    } else {
                        startService(intent)
                    }
                    result.success(true)
                } catch (error: Exception) {
                    result.error("SHOW_FAILED", error.message, null)
                }
                "updateOverlay" -> {
                    // Missing required keys fall back to defaults: empty lists and strings,
                    // sentenceId 0 and cursorToken -1; the four optional values stay null.
                    val sentences = call.argument<List<*>>("sentences") ?: emptyList<Any>()
                    val sentenceId = call.argument<Int>("sentenceId") ?: 0
                    val cursorToken = call.argument<Int>("cursorToken") ?: -1
                    val ranges = call.argument<List<*>>("ranges") ?: emptyList<Any>()
                    val recording = call.argument<Boolean>("recording") ?: false
                    val interrupted = call.argument<Boolean>("interrupted") ?: false
                    val forbiddenTerm = call.argument<String>("forbiddenTerm") ?: ""
                    val forbiddenSuggestion = call.argument<String>("forbiddenSuggestion") ?: ""
                    val fontSizeLevel = call.argument<Int>("fontSizeLevel")
                    val overlayOpacity = call.argument<Int>("overlayOpacity")
                    val scriptLabel = call.argument<String>("scriptLabel")
                    val resumeSid = call.argument<Int>("resumeSid")
                    // Payload for the overlay; optional keys only when given.
                    val payload = buildMap<String, Any?> {
                        put("sentences", sentences)
                        put("sentenceId", sentenceId)
                        put("cursorToken", cursorToken)
                        put("ranges", ranges)
                        put("recording", recording)
                        put("interrupted", interrupted)
                        put("forbiddenTerm", forbiddenTerm)
                        put("forbiddenSuggestion", forbiddenSuggestion)
                        // Optional keys are omitted rather than stored as null, so the receiver
                        // can tell a value that was not given from one that was.
                        if (fontSizeLevel != null) put("fontSizeLevel", fontSizeLevel)
                        if (overlayOpacity != null) put("overlayOpacity", overlayOpacity)
                        if (scriptLabel != null) put("scriptLabel", scriptLabel)
                        if (resumeSid != null) put("resumeSid", resumeSid)
                    }
                    // Keep the latest payload on OverlayService, then push it
                    // to a running overlay.
                    OverlayService.lastPayload = payload
                    val svc = OverlayService.currentInstance
                    if (svc == null) {
                        Log.d("TeleprompterOverlay", "updateContent: no overlay running, skip")
                    } else {
                        // A running service without a dataChannel gets nothing now, but the
                        // payload still sits in lastPayload.
                        val client = svc.dataChannel
                        if (client == null) {
                            Log.w("TeleprompterOverlay", "updateContent: dataChannel null, drop")
                        } else {
                            Log.d("TeleprompterOverlay", "updateContent → secondary: sid=$sentenceId cursor=$cursorToken sents=${sentences.size}")
                            // A null reply handler means no answer is awaited, so success below
                            // does not confirm delivery.
                            client.send(payload, null)
                        }
                    }
                    // Answers true in all three branches: no service, no channel, or sent.
                    result.success(true)
                }
                "setAspect" -> {
                    val full = call.argument<Boolean>("full") ?: false
                    val num = call.argument<Int>("num") ?: 0
                    // Missing values become false, 0 and 0 and are stored and applied as given.
                    val den = call.argument<Int>("den") ?: 0
                    // Store first so the next show applies.
                    OverlayService.desiredFull = full
                    OverlayService.desiredNum = num
                    OverlayService.desiredDen = den
                    val svc = OverlayService.currentInstance
                    if (svc == null) {
                        // Overlay not running; the stored values are
                        // for the next show.
                        Log.d("TeleprompterOverlay", "applyAspectFromMain: no overlay yet, stored desired=($full,$num,$den) for next show")
                    } else {
                        Log.d("TeleprompterOverlay", "applyAspectFromMain full=$full num=$num den=$den")
                        // Applies the aspect to the live overlay in addition to storing it above.
                        svc.applyAspect(full, num, den)
                    }
                    result.success(true)
                }
                "startUniformScroll" -> {
                    // Store the scroll parameters, then make sure the
                    // overlay's ticker runs.
                    val startEpochMs = call.argument<Number>("startEpochMs")?.toLong() ?: 0L
                    val startToken = call.argument<Int>("startToken") ?: 0
                    val wpm = call.argument<Int>("wpm") ?: 0
                    val maxToken = call.argument<Int>("maxToken") ?: 0
                    OverlayService.uniformStartEpochMs = startEpochMs
                    OverlayService.uniformStartToken = startToken
                    OverlayService.uniformWpm = wpm
                    OverlayService.uniformMaxToken = maxToken
                    // Armed even when no overlay runs; the safe call below then starts nothing.
                    OverlayService.uniformArmed = true
                    OverlayService.currentInstance?.ensureUniformTicker()
                    result.success(true)
                }
                "stopUniformScroll" -> {
                    // Disarmed first, so the stored flag is already false when the ticker stops.
                    OverlayService.uniformArmed = false
                    OverlayService.currentInstance?.stopUniformTicker()
                    result.success(true)
                }
                "hideOverlay" -> try {
                    // Stopping a service that is not running does nothing and throws no error, so
                    // this answers true either way.
                    stopService(Intent(this, OverlayService::class.java))
                    result.success(true)
                } catch (error: Exception) {
                    result.error("HIDE_FAILED", error.message, null)
                }
                "requestPermission" -> try {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName"),
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    result.success(true)
                } catch (error: Exception) {
                    result.error("OPEN_FAILED", error.message, null)
                }
                "moveTaskToBack" -> try {
                    // true moves the task back even if this activity is not its root; the boolean
                    // from the platform is returned to Dart.
                    val ok = moveTaskToBack(true)
                    result.success(ok)
                } catch (error: Exception) {
                    result.error("BACKGROUND_FAILED", error.message, null)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(messenger, deviceInfoChannelName).setMethodCallHandler { call, result ->
            if (call.method == "getModel") {
                // Manufacturer and model joined by one space.
                result.success("${Build.MANUFACTURER} ${Build.MODEL}")
                return@setMethodCallHandler
            }

            if (call.method == "getAndroidId") {
                // getString can return null, which Dart receives as null.
                result.success(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
                return@setMethodCallHandler
            }

            result.notImplemented()
        }

        // WeChat pay
        MethodChannel(messenger, wechatPayChannelName).setMethodCallHandler { call, result ->
            if (call.method == "isWechatInstalled") {
                // Reuses the cached API when one exists; otherwise a fresh instance with no app id
                // is made only for this check and is not cached, and any exception counts as not
                // installed.
                val installed = try {
                    val api = WechatPayState.api
                        ?: WXAPIFactory.createWXAPI(applicationContext, null)
                    api.isWXAppInstalled
                } catch (_: Exception) {
                    false
                }
                result.success(installed)
            } else if (call.method == "pay") {
                // Arguments that are not a map become an empty map, which then fails the appid
                // check below.
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
                val appId = args["appid"] as? String
                if (appId.isNullOrEmpty()) {
                    result.error("BAD_ARGS", "missing appid in prepay params", null)
                    return@setMethodCallHandler
                }
                // Any value that is missing or not a String becomes null on the request.
                val req = PayReq().apply {
                    this.appId = appId
                    this.partnerId = args["partnerid"] as? String
                    this.prepayId = args["prepayid"] as? String
                    this.packageValue = args["package"] as? String
                    this.nonceStr = args["noncestr"] as? String
                    this.timeStamp = args["timestamp"] as? String
                    this.sign = args["sign"] as? String
                }
                // The earlier pending Result is cleared before it is answered with REPLACED, so
                // only the new call's Result stays stored.
                WechatPayState.pendingResult?.let {

                    WechatPayState.pendingResult = null

                    it.error("REPLACED", "new payment started", null)

                }

                // Stored before sendReq, so the Result is already in place when the request goes
                // out.
                WechatPayState.pendingResult = result
                var api = WechatPayState.api
                // A cached API registered for a different appid is replaced and registered again,
                // so each request goes through an API registered for its own appid.
                if (api == null || WechatPayState.appId != appId) {
                    api = WXAPIFactory.createWXAPI(applicationContext, appId, true)
                    api!!.registerApp(appId)
                    WechatPayState.api = api
                    WechatPayState.appId = appId

                }

                // On true the Result stays pending in WechatPayState; only a false return answers
                // it here.
                val sent = api.sendReq(req)
                if (!sent) {
                    // Cleared before erroring, so the same Result is not answered again later.
                    WechatPayState.pendingResult?.let {
                        WechatPayState.pendingResult = null
                        it.error("SEND_FAILED", "\u8c03\u8d77\u5fae\u4fe1\u652f\u4ed8\u5931\u8d25", null)
                    }
                }
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(messenger, reviewChannelName).setMethodCallHandler { call, result ->
            if (call.method == "openMarket") {
                // Answers with whether any market intent was started.
                val opened = openMarketForRating()
                result.success(opened)
            } else {
                result.notImplemented()
            }
        }
    }

    // Best-effort: try vendor market deep-link per manufacturer, then fall back
    // to the generic market:// intent. Returns true if any intent launched.
    private fun openMarketForRating(): Boolean {
        val pkg = packageName
        // Manufacturer and brand are joined and lowercased so a keyword in either field matches,
        // in any letter case.
        val manufacturer = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        val candidates = mutableListOf<String>()
        // when takes only the first matching branch, so a string containing both the first and
        // second keywords gets only the first branch's scheme.
        when {
            manufacturer.contains("huawei") -> candidates += "appmarket://details?id=$pkg"
            manufacturer.contains("honor") -> {
                candidates += "honormarket://details?id=$pkg"
                candidates += "appmarket://details?id=$pkg"
            }
            manufacturer.contains("xiaomi") ||
                manufacturer.contains("redmi") -> candidates += "mimarket://details?id=$pkg"
            manufacturer.contains("vivo") -> candidates += "vivomarket://details?id=$pkg"
            manufacturer.contains("oppo") ||
                manufacturer.contains("oneplus") ||
                manufacturer.contains("realme") -> candidates += "oppomarket://details?id=$pkg"
        }
        // The generic market scheme is always tried last, after any vendor scheme.
        candidates += "market://details?id=$pkg"

        for (uri in candidates) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                // Stops at the first intent that starts; an intent that no app handles throws and
                // the loop moves on.
                return true
            } catch (_: Exception) {
                // try next
            }
        }
        // Reached only when every candidate threw.
        return false
    }

    @Throws(IOException::class)
    private fun copyAssetToFsBlocking(assetKey: String, dstPath: String): Long {
        // Turns the Flutter asset key into the path under which the asset is packed in the APK's
        // assets.
        val flutterAssetPath = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(assetKey)
        val destinationFile = File(dstPath)
        // The temporary file sits in the destination's directory, so the move below stays within
        // one file system and can be atomic.
        val temporaryFile = File("$dstPath.tmp")

        // Removes a leftover from an earlier copy that stopped before its move; the delete result
        // is ignored.
        if (temporaryFile.exists()) {
            temporaryFile.delete()
        }

        val copiedBytes = assets.open(flutterAssetPath).use { input ->
            FileOutputStream(temporaryFile).use { output ->
                val bytes = input.copyTo(output, 65536)
                // Flushes the bytes to storage before the move, so the destination name is not put
                // in place until the data is on disk.
                output.fd.sync()
                bytes
            }
        }

        // ATOMIC_MOVE swaps the file in as one step, so readers see either the old file or the
        // complete new one; if the move throws, the .tmp file stays behind.
        temporaryFile.toPath().let { source ->
            Files.move(
                source,
                destinationFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
            )
        }

        // The byte count from copyTo becomes the success value Dart receives.
        return copiedBytes
    }

    // An interruption is the loss of audio focus (losses are negative); its return ends it.
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        interruptionSink?.success(focusChange < 0)
    }

    /**
     * The same listener field is passed here and to abandonAudioFocus; focus losses have negative
     * codes, so a transient loss (-2) sends true and a regain (1) sends false.
     */
    override fun onListen(arguments: Any?, interruptionSink: EventChannel.EventSink) {
        this.interruptionSink = interruptionSink
        @Suppress("DEPRECATION")
        (getSystemService(AUDIO_SERVICE) as AudioManager)
            .requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    /**
     * Clears the sink first, then releases focus with the same listener instance used in onListen.
     */
    override fun onCancel(arguments: Any?) {
        interruptionSink = null
        @Suppress("DEPRECATION")
        (getSystemService(AUDIO_SERVICE) as AudioManager).abandonAudioFocus(audioFocusListener)
    }
}
