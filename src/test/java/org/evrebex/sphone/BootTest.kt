/*
 * Drives PhoneBoot's receiver with broadcasts and checks that it asks for PhoneService only on
 * BOOT_COMPLETED with the auto-on preference set. It then runs that BOOT start through
 * Robolectric's service controller and reads back the foreground notification. The three
 * broadcasts go in order in one test: auto-on off, then another action, then the real boot.
 */
package org.evrebex.sphone

import android.content.Intent
import org.evrebex.sphone.Phones.app
import org.evrebex.sphone.stubs.Stands
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** BOOT_COMPLETED, PhoneBoot, PhoneService and its ongoing notification, as the system runs them. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    /**
     * Resets PhoneModel's process state before each test, so each test starts as a new process
     * would.
     */
    @get:Rule val fresh = Phones.fresh()

    @Test fun bootWithAutoOnStartsTheServiceInTheForeground() {
        PhoneBoot().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Nothing is started while the auto-on preference has not been set.
        assertNull(shadowOf(app).nextStartedService)
        PhonePrefs.setAutoOn(app, true)
        // With auto-on set, a different action still starts nothing, so the receiver acts on
        // BOOT_COMPLETED only.
        PhoneBoot().onReceive(app, Intent("android.intent.action.PACKAGE_REPLACED"))
        assertNull(shadowOf(app).nextStartedService)
        Stands.link
        PhoneBoot().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val start = shadowOf(app).nextStartedService
        assertEquals(PhoneService.BOOT, start.action)
        // The intent the receiver asked for goes through create and then startCommand, with no
        // flags and start id 1, so the service runs its BOOT path.
        val service = Robolectric.buildService(PhoneService::class.java, start).create().startCommand(0, 1).get()
        val note = shadowOf(service).lastForegroundNotification
        assertEquals("S-Phone", note.extras.getString("android.title"))
        assertEquals(R.drawable.ic_stat_phone, note.smallIcon.resId)
        // The boot start links to the Link as well.
        Phones.linked()
    }
}
