/*
 * Starts PhoneService in the foreground with its BOOT action once the device finishes booting, but
 * only when PhonePrefs.autoOn is set; it ignores every other broadcast.
 */
package org.evrebex.sphone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class PhoneBoot : BroadcastReceiver() {

  override fun onReceive(ctx: Context, intent: Intent?) {
    if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
    // Auto-start is opt-in.
    if (!PhonePrefs.autoOn(ctx)) return

    val i = Intent(ctx, PhoneService::class.java).setAction(PhoneService.BOOT)
    ContextCompat.startForegroundService(ctx, i)
  }
}
