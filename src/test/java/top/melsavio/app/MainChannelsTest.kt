/*
 * Calls MainActivity's smaller channels from the Dart end and checks their replies and side
 * effects: the integrity status, the asset copy, the audio-focus interruption stream, the settings
 * and overlay-permission screens, device info and the store link. Started activities are read from
 * the shadow application as "action data".
 */
package top.melsavio.app

import android.content.pm.ApplicationInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.AudioManager
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings

class MainChannelsTest : AppTest() {
    /**
     * Takes the next activity the app started, so each check uses up one intent.
     */
    private fun startedActivity(): String = shadowOf(app).nextStartedActivity.run { "$action $data" }

    @Test
    fun integrityPassesDebuggableBuildsAndExpectedCertificatesOnly() {
        val signingInfo = SigningInfo()
        shadowOf(signingInfo).setSignatures(arrayOf(Signature("0102")))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
        val flags = activity.get().applicationInfo.flags

        // With one installed signature and the debuggable flag cleared, the status is not ok and
        // lists one fingerprint for that signature.
        activity.get().applicationInfo.flags = flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val release = dart.call("top.melsavio/integrity", "getStatus").value as Map<*, *>
        assertEquals(false, release["ok"])
        assertEquals(listOf("A12871FEE210FB8619291EAEA194581CBD2531E4B23759D225F6806923F63222"), release["fingerprints"])

        // Setting the debuggable flag alone makes the status ok for the same signature.
        activity.get().applicationInfo.flags = flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertEquals(true, (dart.call("top.melsavio/integrity", "getStatus").value as Map<*, *>)["ok"])
    }

    @Test
    fun assetIsCopiedThroughTmpFileWithItsByteCount() {
        val dst = File(app.filesDir, "script.txt")
        val copy = dart.call("teleprompter_v2/asset_copy", "copyAssetToFs", mapOf("assetKey" to "assets/script.txt", "dstPath" to dst.path))
        val unknown = dart.call("teleprompter_v2/asset_copy", "copyAssetToFs", mapOf("assetKey" to "none", "dstPath" to dst.path))
        // Both copies reply from another thread, so the looper runs until each has answered.
        awaitAnswers(copy, unknown)
        // The reply is the byte count: "Line one of the script." has 23 characters, and the
        // newline makes 24.
        assertEquals("24", copy.text)
        assertEquals("Line one of the script.\n", dst.readText())
        // The temporary file next to the destination is gone once the copy has finished.
        assertFalse(File("${dst.path}.tmp").exists())
        // The reply text is "error CODE: message", so splitting on space and colon puts the code
        // at index 1.
        assertEquals("COPY_FAILED", unknown.text!!.split(" ", ":")[1])
        // A missing argument is refused at once, so this call needs no wait.
        assertEquals("error BAD_ARGS: assetKey and dstPath required", dart.call("teleprompter_v2/asset_copy", "copyAssetToFs", mapOf("dstPath" to dst.path)).text)
    }

    @Test
    fun interruptionStreamSendsFocusLossAndReturnUntilCancelled() {
        dart.call("teleprompter_v2/interruption", "listen")
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val listener = audio.lastAudioFocusRequest.listener
        // A transient loss is sent as true and the regain as false. The loss after cancel is not
        // sent, and cancel abandons focus with the same listener.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        dart.call("teleprompter_v2/interruption", "cancel")
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(listOf("teleprompter_v2/interruption" to true, "teleprompter_v2/interruption" to false), dart.heard)
        assertEquals(listener, audio.lastAbandonedAudioFocusListener)
    }

    @Test
    fun appDetailsSettingsOpenForThisPackage() {
        assertEquals("true", dart.call("teleprompter_v2/app_settings", "openAppDetailsSettings").text)
        assertEquals("${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} package:top.melsavio.app", startedActivity())
    }

    @Test
    fun overlayPermissionIsReadAndRequestedAndTaskMovesBack() {
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("true", dart.call("teleprompter_v2/overlay", "isPermissionGranted").text)
        assertEquals("true", dart.call("teleprompter_v2/overlay", "requestPermission").text)
        assertEquals("${Settings.ACTION_MANAGE_OVERLAY_PERMISSION} package:top.melsavio.app", startedActivity())
        assertEquals("true", dart.call("teleprompter_v2/overlay", "moveTaskToBack").text)
    }

    @Test
    fun deviceInfoGivesModelAndAndroidId() {
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setModel("Mi 11")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // The model is the manufacturer and the model joined by a space.
        assertEquals("Xiaomi Mi 11", dart.call("teleprompter_v2/device_info", "getModel").text)
        assertEquals("a1b2c3", dart.call("teleprompter_v2/device_info", "getAndroidId").text)
    }

    @Test
    fun marketOpensVendorLinkElseGenericOne() {
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals("true", dart.call("top.melsavio/review", "openMarket").text)
        // A vendor manufacturer gets its own store scheme, and other devices get the generic
        // market link.
        assertEquals("android.intent.action.VIEW mimarket://details?id=top.melsavio.app", startedActivity())
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setBrand("google")
        dart.call("top.melsavio/review", "openMarket")
        assertEquals("android.intent.action.VIEW market://details?id=top.melsavio.app", startedActivity())
    }
}
