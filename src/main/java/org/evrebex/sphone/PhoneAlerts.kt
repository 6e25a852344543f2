/*
 * Builds the ongoing, low-importance notification, with a status text read once from PhoneModel's
 * shared state. The text does not follow later status changes, so showing a new status takes a new
 * build.
 */
package org.evrebex.sphone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** The foreground service's notification: the app's name and the current status. */
object PhoneAlerts {

    private const val CHANNEL = "sphone_ongoing"

    fun ongoing(ctx: Context): Notification {
        // Each build registers the channel again; a channel whose id already exists is not added
        // twice.
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        // A tap opens the phone's screen.
        val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_phone)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(PhoneModel.flow.value.status)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }
}
