/*
 * The app's own helper for API 34 and later: startForeground with the foreground-service type that
 * the manifest declares for OverlayService (specialUse).
 */
package io.flutter.plugin.platform

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import top.melsavio.app.OverlayService

object j_2 {
    fun m(service: Service, notification: Notification) =
        service.startForeground(
            OverlayService.NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
        )
}
