package org.evrebex.sphone

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Job
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/** Test helpers: a new phone process for each test, and waiting. */
object Phones {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun field(name: String) = PhoneModel::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** PhoneModel boots once per process; each test starts it as a new process would. */
    fun fresh() = object : ExternalResource() { override fun before() = restart(keepSeen = true) }

    /**
     * Resets PhoneModel's process state; the app's data stays. [keepSeen] keeps the txids that the
     * phone has handled, since each test's app data starts empty while the house stays.
     */
    fun restart(keepSeen: Boolean = false) {
        (field("listening").get(null) as Job?)?.cancel()
        for (name in listOf("live", "listening", "call", "talk", "rec")) field(name).set(null, null)
        field("booted").setBoolean(null, false)
        field("token").set(null, "")
        if (!keepSeen) (field("seen").get(null) as MutableSet<*>).clear()
        PhoneModel.flow.value = PhoneUi()
        // The view model factory keeps the first test's Application for the whole JVM.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Waits until the phone is ready and its link job has ended, with listening, its last step. */
    fun linked() = until { PhoneModel.flow.value.ready && field("listening").get(null) != null }

    /** Lets the main looper and the phone's threads run until [ok] holds, or fails after [secs]. */
    fun until(secs: Int = 10, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + secs * 1000L
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out; the phone shows ${PhoneModel.flow.value}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper()
    }
}
