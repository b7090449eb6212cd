package compat

object ApiCompat {
    fun prepareNotificationChannel() {}
}
