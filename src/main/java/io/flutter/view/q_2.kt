/*
 * The app's own helpers behind OverlayService and MainActivity: starting the overlay service, the
 * atomic move of a copied asset, and the overlay's notification channel and builder.
 */
package io.flutter.view

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import java.nio.file.CopyOption
import java.nio.file.Files
import java.nio.file.Path
import top.melsavio.app.OverlayService

object q_2 {
    /** Starts the service in the foreground where the API has that (26 and later). */
    fun x(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    fun w(source: Path, target: Path, option: CopyOption): Path = Files.move(source, target, option)

    /** The overlay's notification channel, or null when it has not been made yet. */
    fun f(notificationManager: NotificationManager): NotificationChannel? =
        notificationManager.getNotificationChannel(OverlayService.NOTIFICATION_CHANNEL_ID)

    fun e(): NotificationChannel =
        NotificationChannel(OverlayService.NOTIFICATION_CHANNEL_ID, "悬浮窗", NotificationManager.IMPORTANCE_LOW)

    fun p(channel: NotificationChannel) = channel.setShowBadge(false)

    fun D(channel: NotificationChannel) = channel.setSound(null, null)

    fun d(context: Context): Notification.Builder = Notification.Builder(context, OverlayService.NOTIFICATION_CHANNEL_ID)
}
