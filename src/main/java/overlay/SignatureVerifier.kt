/*
 * Computes uppercase hexadecimal SHA-256 digests of the app's signing certificates. On API 28 and
 * later it reads signingInfo, and on older levels it reads the deprecated signatures array. It
 * also keeps a set of expected digests in the same format.
 */
package overlay

import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest
import top.melsavio.app.MainActivity

/**
 * Computes the APK signing certificate digests and holds the expected fingerprint.
 *
 * Expected SHA-256 Fingerprint:
 * F5:47:EF:7F:FF:10:EA:10:65:F6:C4:70:7B:62:2B:7A:B2:C5:73:72:A4:30:49:13:1A:44:F6:0C:F9:02:72:09
 *
 * Digest calculation notes:
 * - `PackageInfo.signingInfo.apkContentsSigners` on API 28+
 * - `PackageInfo.signatures` via `GET_SIGNATURES` on older API levels
 * - Use `SHA-256` over the raw signature bytes
 */
object SignatureVerifier {
    /**
     * Entries use the output format of getSignatureHashes: 64 uppercase hex characters without
     * colons.
     */
    val expectedSignatures =
        setOf(
            "F547EF7FFF10EA1065F6C4707B622B7AB2C57372A43049131A44F60CF9027209",
        )

    fun getSignatureHashes(activity: MainActivity): List<String> {
        return try {
            val packageManager = activity.packageManager
            val packageName = activity.packageName
            val signatures =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    // Missing signing info gives an empty list, the same result as a failure.
                    packageInfo.signingInfo?.apkContentsSigners ?: return emptyList()
                } else {
                    @Suppress("DEPRECATION")
                    val pi = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    @Suppress("DEPRECATION")
                    pi.signatures ?: return emptyList()
                }

            val digest = MessageDigest.getInstance("SHA-256")
            val out = ArrayList<String>()
            for (sig in signatures) {
                // Resetting keeps each hash limited to a single certificate's bytes.
                digest.reset()
                val sha256 = digest.digest(sig.toByteArray())
                // Each byte becomes two uppercase hex digits; for example, 10 becomes "0A" and -1
                // becomes "FF".
                out.add(sha256.joinToString("") { "%02X".format(it) })
            }
            out
        } catch (_: Throwable) {
            emptyList()
        }
    }
}
