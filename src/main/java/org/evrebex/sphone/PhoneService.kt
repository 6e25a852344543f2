/*
 * Runs the app as a sticky foreground service. Each start command may first boot PhoneModel, then
 * posts PhoneAlerts' ongoing notification and promotes the service to the foreground. On Android
 * 14 and later the foreground type is rebuilt on every start, so the microphone type is included
 * only when PhoneModel wants it and the permission is held at that moment.
 */
package org.evrebex.sphone

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that keeps the phone process alive and, on a boot
 * start, boots PhoneModel.
 */
class PhoneService : Service() {

    companion object {
        /** action for a boot-time start */
        const val BOOT = "org.evrebex.sphone.BOOT"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // explicit boot start, or a sticky restart (null intent) while the
        // auto-link option is on
        if (intent?.action == BOOT || (intent == null && PhonePrefs.autoLink(this))) {
            PhoneModel.boot(application)
        }
        val notification = PhoneAlerts.ongoing(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ rejects a foreground start whose MICROPHONE flag
            // lacks its grant, so that bit is only requested while the
            // permission is held.
            fun granted(p: String) = checkSelfPermission(p) ==
                PackageManager.PERMISSION_GRANTED
            // Example: with the mic wanted and granted, want is MICROPHONE or SPECIAL_USE; if
            // either is false, it is SPECIAL_USE alone.
            val want = (if (PhoneModel.wantsMic() && granted(Manifest.permission.RECORD_AUDIO))
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0) or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            try {
                startForeground(7, notification, want)
            } catch (e: Exception) {
                // fall back to a plain special-use foreground start
                startForeground(
                    7, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            }
        } else {
            // Below Android 14 no type argument is passed, so the types declared in the manifest
            // apply.
            startForeground(7, notification)
        }
        // START_STICKY makes the system recreate the service after it is killed and deliver a null
        // intent, which is the case the auto-link check above handles.
        return START_STICKY
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
