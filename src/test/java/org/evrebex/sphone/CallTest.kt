/*
 * Runs whole calls between the phone under test and a scripted Peer, whose inbox the tests poll
 * and whose send puts signed messages to the phone. Each test starts linked, with mic permission
 * and a Tone source for AudioRecord. The tests check state through PhoneModel's shared flow, money
 * through Stands balances and house transactions, and audio through Speaker's sample count. The
 * test inputs are one-second or two-second blocks of 16-bit pcm, at 16000 bytes a second.
 */
package org.evrebex.sphone

import android.Manifest
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.evrebex.sphone.Phones.app
import org.evrebex.sphone.Phones.until
import org.evrebex.sphone.stubs.Peer
import org.evrebex.sphone.stubs.Stands
import org.evrebex.sphone.stubs.Tone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Calls between this phone (alice, on the Link stand-in) and a second phone with its own key. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * Order 0 wraps order 1, so the process reset runs before the activity is created.
     */
    @get:Rule(order = 0) val fresh = Phones.fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the shared flow afresh on each use, so every check sees the latest screen state.
     */
    private val ui get() = PhoneModel.flow.value

    /**
     * Grants the mic, feeds recordings from Tone and connects through the screen, then waits until
     * listening has begun.
     */
    @Before fun linked() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSourceProvider { Tone }
        Stands.link
        tap("Connect")
        Phones.linked()
    }

    /**
     * Hangs up any call a test leaves open, so the next test starts idle.
     */
    @After fun idle() { if (ui.mode != "idle") PhoneModel(app).hangup(); until { ui.mode == "idle" } }

    private fun tap(text: String) { rule.onNodeWithText(text).performScrollTo().performClick(); rule.waitForIdle() }

    /**
     * Returns the same peer, so a test can chain `.got` on the call.
     */
    private fun call(peer: Peer): Peer = peer.also {
        rule.onNodeWithText("Handle to call").performTextInput(peer.handle)
        tap("Call")
    }

    private fun Peer.got(kind: String): JSONObject {
        var m: JSONObject? = null
        // until fails through check on timeout, so m is non-null when it returns.
        until(15) { m = inbox().firstOrNull { it.getString("kind") == kind }; m != null }
        return m!!
    }

    /**
     * Runs one answered call end to end: the invite and its signature, the payment, incoming ima
     * audio, the jitter cap on Ear, outgoing audio and the callee's hangup.
     */
    @Test fun aCallInvitesPaysAndTalksUntilTheCalleeHangsUp() {
        val before = Stands.link.balance
        val bob = call(Peer("bob"))
        val invite = bob.got("invite")
        assertTrue(bob.fromAlice(invite))
        assertEquals("calling", ui.mode)
        assertEquals("bob", ui.peer)
        // One penny at 40 pounds a coin is 25000 sats to the house, then ten times bob's rate of 3.
        val paid = before - Stands.link.balance
        assertTrue("paid $paid", paid >= 25_030 && paid < 25_100)
        val id = invite.getString("id")
        bob.send("accept", id)
        until { ui.mode == "in call" }
        assertTrue(PhoneModel.wantsMic())
        // 16000 bytes of pcm are 8000 samples, so the wait below is for the whole block to be
        // heard.
        val pcm = ByteArray(16000).also { Tone.readInByteArray(it, 0, it.size, true) }
        val heard = Speaker.samples.get()
        bob.send("audio", id, codec = "ima", secs = 1, audio = Base64.encodeToString(PhoneCrypto.ima(pcm), Base64.NO_WRAP))
        until { Speaker.samples.get() >= heard + 8000 }
        // A 65-byte gsm frame is 40 ms: 200 ms of pcm, 21 frames and 200 ms more pass the 1.2 s cap, so the oldest goes.
        Ear.pause(); Thread.sleep(200)
        val played = Speaker.samples.get()
        Ear.playPcm(ShortArray(1600)); Ear.play(ByteArray(21 * 65)); Ear.playPcm(ShortArray(1600))
        Ear.resume()
        until { Speaker.samples.get() >= played + 1600 }
        Thread.sleep(300)
        assertTrue(Speaker.samples.get() - played < 3200)
        val audio = bob.got("audio")
        assertEquals(id, audio.getString("id"))
        assertTrue(PhoneCrypto.pcm(Base64.decode(audio.getString("audio"), Base64.DEFAULT)).isNotEmpty())
        // A hangup naming another id goes first, then the one for this call. The test then waits
        // for idle and the ended status.
        bob.send("hangup", "another call")
        bob.send("hangup", id)
        until { ui.mode == "idle" }
        assertEquals("Call ended.", ui.status)
    }

    /**
     * hugo never answers, so the phone sends a second invite. The call then ends on its own, each
     * step within 30 seconds.
     */
    @Test fun aCallNotAnsweredInvitesTwiceThenEnds() {
        val hugo = call(Peer("hugo"))
        until(30) { hugo.inbox().count { it.getString("kind") == "invite" } == 2 }
        assertEquals("calling", ui.mode)
        until(30) { ui.mode == "idle" }
        assertEquals("Not answered.", ui.status)
    }

    /**
     * The first toll must not come within 55 seconds of the answer, and must come within the 15
     * seconds after that.
     */
    @Test fun theCallerPaysTheTollForEachStretchOfTheCall() {
        val iris = call(Peer("iris"))
        iris.send("accept", iris.got("invite").getString("id"))
        until { ui.mode == "in call" }
        // The toll is a plain payment of iris's rate to her address, once a minute.
        fun tolls() = Stands.house.txids(iris.link.address).map { JSONObject(Stands.house.tx(it)!!).getJSONArray("vout") }
            .count { it.length() == 1 && it.getJSONObject(0).getLong("value") == 3L }
        Thread.sleep(55_000)
        assertEquals(0, tolls())
        until(15) { tolls() == 1 }
    }

    /**
     * carol's invite rings the phone. Answer and Hang up each send a message that carries her call
     * id, c1.
     */
    @Test fun anInviteRingsAndAnswerAccepts() {
        val carol = Peer("carol")
        carol.send("invite", "c1")
        until { ui.mode == "ringing" }
        assertEquals("carol", ui.peer)
        tap("Answer")
        assertEquals("c1", carol.got("accept").getString("id"))
        until { ui.mode == "in call" }
        tap("Hang up")
        assertEquals("c1", carol.got("hangup").getString("id"))
        until { ui.mode == "idle" }
    }

    /**
     * With the answering machine on and a greeting saved, an invite gets the stored greeting back
     * byte for byte. The phone does not leave idle.
     */
    @Test fun theAnsweringMachineSendsTheGreetingInsteadOfRinging() {
        val greet = PhoneCrypto.ima(ByteArray(8000).also { Tone.readInByteArray(it, 0, it.size, true) })
        PhoneBook.setGreet(app, "ima", greet)
        PhoneBook.setAnswer(app, true)
        val frank = Peer("frank")
        frank.send("invite", "f1")
        val m = frank.got("greet")
        assertEquals("f1", m.getString("id"))
        assertEquals(Base64.encodeToString(greet, Base64.NO_WRAP), m.getString("audio"))
        assertEquals("idle", ui.mode)
    }

    @Test fun notesGoBothWays() {
        val gina = Peer("gina")
        val audio = Base64.encodeToString(PhoneCrypto.ima(ByteArray(16000)), Base64.NO_WRAP)
        // The parts come out of order, with part 1 before part 0. The checks below wait for the
        // message, its unheard mark and the audio of both parts together.
        gina.send("note", "g1", n = 1, codec = "ima", secs = 2, audio = audio)
        gina.send("note", "g1", n = 0, codec = "ima", secs = 2, audio = audio)
        until { ui.mail.any { it.id == "g1" } && ui.unheard }
        until { PhoneBook.audio("g1")?.second?.size == 8000 }
        tap("Play")
        assertEquals("g1", ui.playingId)
        // A call that gina's answering machine takes: alice leaves a note.
        val invite = call(gina).got("invite")
        gina.send("greet", invite.getString("id"), codec = "ima", secs = 1, audio = audio)
        until { ui.mode == "greet" }
        tap("Record note")
        Thread.sleep(1200)
        tap("Send note")
        val note = gina.got("note")
        assertTrue(gina.fromAlice(note))
        assertEquals("ima", note.getString("codec"))
        until { ui.mode == "idle" }
        assertEquals("Note sent.", ui.status)
    }

    /**
     * Checks that after a restart a deleted note and an old invite are not taken in again, while
     * new notes are.
     */
    @Test fun aRestartedPhoneTakesInNoOldMessageAgain() {
        val kim = Peer("kim")
        val audio = Base64.encodeToString(PhoneCrypto.ima(ByteArray(8000)), Base64.NO_WRAP)
        kim.send("note", "k1", codec = "ima", secs = 1, audio = audio)
        kim.send("invite", "k2")
        until { ui.mode == "ringing" && ui.mail.any { it.id == "k1" } }
        tap("Hang up")
        tap("Delete")
        until { ui.mode == "idle" && ui.mail.isEmpty() }
        // While the phone restarts, a new note and an invite from a call long over reach its address.
        Phones.restart()
        kim.send("note", "k3", codec = "ima", secs = 1, audio = audio)
        // This invite is dated 41 seconds back. The phone must stay idle rather than ring.
        kim.send("invite", "k4", ts = System.currentTimeMillis() - 41_000)
        // Connects through PhoneModel directly, since the restart left the screen's model behind.
        PhoneModel(app).connect()
        until { ui.mail.any { it.id == "k3" } }
        // A later note is taken in by a later poll, once every older txid has been handled.
        kim.send("note", "k5", codec = "ima", secs = 1, audio = audio)
        until { ui.mail.any { it.id == "k5" } }
        assertEquals(listOf("k3", "k5"), ui.mail.map { it.id })
        assertEquals("idle", ui.mode)
    }
}
