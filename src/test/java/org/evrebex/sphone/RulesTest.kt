/*
 * Unit-checks the pieces that the jobs use, each against a Link on the shared house: sealing and
 * opening, signing and verifying, IMA ADPCM coding, the phonebook's merging and heard list, and
 * the parsing of web answers. JUnit makes a new instance per test, so each test arms its own Link
 * under a handle unique to that time.
 */
package org.evrebex.sphone

import java.io.File
import kotlin.math.abs
import org.evrebex.sphone.Phones.app
import org.evrebex.sphone.stubs.Link
import org.evrebex.sphone.stubs.Stands
import org.evrebex.sphone.stubs.Tone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on: sealing and signatures, the audio codec, the phonebook, the web answers. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * nanoTime keeps each test's handle distinct on the shared house.
     */
    private val link = Link("r${System.nanoTime()}", Stands.house)
    private val token = link.arm().getString("token")

    @Test fun aSealOpensOnlyForItsKeyAndUntouched() {
        val sealed = PhoneCrypto.seal("{\"kind\":\"note\"}", link.pubkey)
        assertEquals("{\"kind\":\"note\"}", link.open(token, sealed).getString("plain"))
        // The character at 80 always changes: a '0' becomes '1', and anything else becomes '0'.
        val flipped = sealed.substring(0, 80) + (if (sealed[80] == '0') '1' else '0') + sealed.substring(81)
        assertEquals("could not open", link.open(token, flipped).getString("error"))
        val other = Link("other", Stands.house)
        // A different Link's key cannot open the seal, so the result has no true ok.
        assertFalse(other.open(other.arm().getString("token"), sealed).optBoolean("ok"))
    }

    @Test fun aSignatureVerifiesOnlyForItsKeyAndMessage() {
        // canon reduces the handle " @$Rules " to "rules", so both calls give the same text to
        // sign.
        val canon = PhoneCrypto.canon(" @\$Rules ", 5L, "audio", "c1", 2, "ima", "", 2, "QUJD")
        assertEquals(PhoneCrypto.canon("rules", 5L, "audio", "c1", 2, "ima", "", 2, "QUJD"), canon)
        val sig = link.sign(token, canon).getString("sig")
        assertTrue(PhoneCrypto.verify(link.pubkey, canon, sig))
        assertFalse(PhoneCrypto.verify(link.pubkey, PhoneCrypto.canon("rules", 5L, "audio", "c1", 2, "ima", "", 2, "QUJE"), sig))
        assertFalse(PhoneCrypto.verify(Link("x", Stands.house).pubkey, canon, sig))
        // Bad base64 and a bad public key both give false rather than an exception.
        assertFalse(PhoneCrypto.verify(link.pubkey, canon, "not base64!"))
        assertFalse(PhoneCrypto.verify("02zz", canon, sig))
        // A message of 253 bytes or more takes the three-byte length.
        val long = "x".repeat(300)
        assertTrue(PhoneCrypto.verify(link.pubkey, long, link.sign(token, long).getString("sig")))
        // An unarmed token gets an error instead of a signature.
        assertEquals("token not armed", link.sign("nope", canon).getString("error"))
    }

    @Test fun adpcmKeepsTheToneAcrossFrames() {
        val pcm = ByteArray(3200).also { Tone.readInByteArray(it, 0, it.size, true) }
        val state = PhoneCrypto.Ima()
        // A shared Ima state carried across two frames must give the same bytes as coding the
        // block in one go.
        val framed = PhoneCrypto.ima(pcm.copyOfRange(0, 1600), state) + PhoneCrypto.ima(pcm.copyOfRange(1600, 3200), state)
        val whole = PhoneCrypto.ima(pcm)
        assertArrayEquals(whole, framed)
        val back = PhoneCrypto.pcm(whole)
        // 3200 bytes of 16-bit pcm decode back to 1600 samples.
        assertEquals(1600, back.size)
        // The first 100 samples are skipped while the coder settles. The rest must be within 1200
        // of the input.
        for (i in 100 until 1600) {
            // Rebuilds each signed 16-bit sample from its low and high byte, in little-endian
            // order.
            val want = (pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8)
            assertTrue("sample $i", abs(back[i] - want) < 1200)
        }
        // 159 bytes decode to no samples at all.
        assertEquals(0, PhoneCrypto.pcm(ByteArray(159)).size)
    }

    @Test fun thePhonebookMergesPartsAndRemembersWhatWasHeard() {
        // addMail is true for a new part and false for the same part again. A second part with n 0
        // is merged in before part 1, and the row takes its later ts and secs.
        assertTrue(PhoneBook.addMail(app, "m", "bob", 10L, 2, "", 1, "QUJD"))
        assertFalse(PhoneBook.addMail(app, "m", "bob", 10L, 2, "", 1, "QUJD"))
        assertTrue(PhoneBook.addMail(app, "m", "bob", 20L, 4, "", 0, "REVG"))
        assertEquals(MailRow("m", "bob", 20L, 4, "gsm"), PhoneBook.rows().single())
        assertEquals("DEFABC", String(PhoneBook.audio("m")!!.second))
        assertTrue(PhoneBook.unheard())
        // 81 other heard ids come before m, and m must still count as heard after a reload.
        for (i in 0..80) PhoneBook.markHeard(app, "h$i")
        PhoneBook.markHeard(app, "m")
        assertFalse(PhoneBook.unheard())
        PhoneBook.load(app)
        assertFalse(PhoneBook.unheard())
        // A file written before the heard list existed counts its inbox as heard.
        val mail = JSONObject().put("id", "old").put("from", "bob").put("audio", "QUJD")
        File(app.filesDir, "phonebook.json").writeText(JSONObject().put("inbox", JSONArray().put(mail)).toString())
        PhoneBook.load(app)
        assertEquals(listOf("old"), PhoneBook.rows().map { it.id })
        assertFalse(PhoneBook.unheard())
        // Saving an id that is not in the inbox returns this status instead of saving.
        assertEquals("That row has no message.", PhoneBook.saveMail(app, "none"))
    }

    @Test fun theWebAnswersAreReadAsTheyMean() {
        // The version match ignores case and skips the iOS line, and the highest Android version
        // wins: 0.002 gives 2. No match gives -1.
        assertEquals(2, PhoneNet.androidShelf("iOS: Version 9.9<br>Android: Version 0.001 ... android: version 0.002"))
        assertEquals(-1, PhoneNet.androidShelf("no version here"))
        assertEquals(1, PhoneNet.shelfVersion())
        assertEquals(25_000L, PhoneNet.connectSats())
        // The lookup trims spaces, a leading @, the domain and case before looking up the card.
        val card = PhoneNet.paymail(" @${link.handle.uppercase()}@relay.example ")
        assertEquals(link.pubkey, card.getString("pubkey"))
        assertEquals(link.address, card.getString("address"))
        assertEquals(1, card.getInt("phoneFee"))
        assertNull(Stands.house.card("nobody"))
        // An unknown handle makes paymail throw with the HTTP status as its message.
        assertEquals("HTTP 404", runCatching { PhoneNet.paymail("nobody") }.exceptionOrNull()?.message)
    }
}
