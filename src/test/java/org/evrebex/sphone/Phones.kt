package org.evrebex.sphone

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Job
import org.evrebex.sphone.stubs.Link
import org.evrebex.sphone.stubs.Stands
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/** Test helpers: a new phone process for each test, waiting, and a second phone with its own key. */
object Phones {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** PhoneModel boots once per process; each test starts it as a new process would. */
    fun fresh() = object : ExternalResource() {
        override fun before() {
            val c = PhoneModel::class.java
            fun field(name: String) = c.getDeclaredField(name).apply { isAccessible = true }
            (field("listening").get(null) as Job?)?.cancel()
            for (name in listOf("live", "listening", "call", "talk", "rec")) field(name).set(null, null)
            field("booted").setBoolean(null, false)
            field("token").set(null, "")
            PhoneModel.flow.value = PhoneUi()
            // The view model factory keeps the first test's Application for the whole JVM.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
    }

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

    /** Another phone: its own Link key, its card published at the house stand-in. */
    class Peer(val handle: String, fee: Int = 3) {
        val link = Link(handle, Stands.house)
        val token: String = link.arm().getString("token")

        init {
            val ts = System.currentTimeMillis()
            val sig = link.sign(token, PhoneCrypto.canon(handle, ts, "card", link.pubkey, fee, "", link.address, 0, "")).getString("sig")
            check(PhoneNet.publishPhone(handle, link.pubkey, link.address, fee, ts, sig))
        }

        /** Sends one message to this test's phone (alice), signed by this peer, or with a forged signature. */
        fun send(kind: String, id: String, n: Int = 0, codec: String = "", secs: Int = 0, audio: String = "", forged: Boolean = false) {
            val ts = System.currentTimeMillis()
            val signer = if (forged) Peer("mallory") else this
            val sig = signer.link.sign(signer.token, PhoneCrypto.canon(handle, ts, kind, id, n, codec, "", secs, audio)).getString("sig")
            val json = JSONObject().put("handle", handle).put("ts", ts).put("kind", kind).put("id", id).put("n", n)
                .put("codec", codec).put("mark", "").put("secs", secs).put("audio", audio).put("sig", sig)
            val me = Stands.link
            check(link.phone(token, me.address, PhoneCrypto.seal(json.toString(), me.pubkey), 50, PhoneNet.ORACLE, 0).optBoolean("ok"))
        }

        /** The messages at this peer's address that open with its key, newest first. */
        fun inbox(): List<JSONObject> = Stands.house.txids(link.address).mapNotNull { txid ->
            val blob = Regex("42494531(?:[0-9a-f]{2})+").find(Stands.house.tx(txid)!!)?.value ?: return@mapNotNull null
            JSONObject(link.open(token, blob).getString("plain"))
        }
    }
}
