/*
 * Drives the screen without a Link, on a phonebook file written before the activity starts. The
 * file holds one unheard three-second ima message from bob. It checks contacts, settings kept in
 * PhonePrefs and PhoneBook, playback and its countdown, pause, save and delete, recording and
 * playing a greeting, and the status lines shown for missing input. Speaker's shared sample count
 * is zeroed before each test and Ear is stopped after it.
 */
package org.evrebex.sphone

import android.Manifest
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.evrebex.sphone.Phones.app
import org.evrebex.sphone.Phones.until
import org.evrebex.sphone.stubs.Tone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The jobs that need no Link, through the screen as MainActivity wires it. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @get:Rule(order = 0) val fresh = Phones.fresh()

    /** A phonebook laid before the start: one unheard message of three seconds from bob. */
    @get:Rule(order = 1) val book = object : ExternalResource() {
        // 3 × 16000 bytes is 24000 samples, three seconds at 8000 samples a second. The empty
        // heard list leaves m1 unheard.
        override fun before() {
            val pcm = ByteArray(3 * 16000)
            Tone.readInByteArray(pcm, 0, pcm.size, true)
            val part = JSONObject().put("n", 0).put("audio", Base64.encodeToString(PhoneCrypto.ima(pcm), Base64.NO_WRAP))
            val mail = JSONObject().put("id", "m1").put("from", "bob").put("ts", 1_700_000_000_000L).put("secs", 3)
                .put("codec", "ima").put("parts", JSONArray().put(part))
            File(app.filesDir, "phonebook.json").writeText(JSONObject().put("inbox", JSONArray().put(mail))
                .put("heard", JSONArray()).toString())
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private val ui get() = PhoneModel.flow.value
    /**
     * Zeroes the shared sample count, so each test's audio checks start from nothing.
     */
    @Before fun silence() = Speaker.samples.set(0)

    /**
     * Stops Ear after each test, so no playback runs into the next one.
     */
    @After fun quiet() = Ear.stop(app)

    /**
     * Taps the n-th node with this text, or the first by default, and waits for the screen to
     * settle.
     */
    private fun tap(text: String, n: Int = 0) {
        rule.onAllNodesWithText(text)[n].performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    @Test fun contactsAreAddedRemovedAndKept() {
        tap("Add")
        assertEquals("Type a handle to add.", ui.status)
        type("New contact", "@Bob@relay.example")
        tap("Add")
        type("New contact", "carol")
        tap("Add")
        assertEquals(listOf("bob", "carol"), ui.contacts)
        type("New contact", "BOB")
        tap("Add")
        assertEquals("Already in contacts.", ui.status)
        // Remove hits the first row, bob. The reload then shows the removal was written to the
        // phonebook file.
        tap("Remove")
        assertEquals(listOf("carol"), ui.contacts)
        PhoneBook.load(app)
        assertEquals(listOf("carol"), PhoneBook.names())
    }

    @Test fun settingsChangeTheScreenAndAreKept() {
        rule.onNodeWithContentDescription("Settings").performClick()
        tap("Blue")
        tap("150%")
        tap("3 s")
        tap("Start at boot")
        tap("Link at start")
        tap("Answering machine")
        assertEquals("blue", ui.theme)
        assertEquals(150, ui.volume)
        assertEquals(3, ui.voice)
        assertTrue(ui.autoOn && ui.autoLink && ui.answerOn)
        // Each change shows in the model's state, in Ear's gain and in what a reload of prefs and
        // the phonebook returns.
        assertEquals(150, Ear.gain)
        assertEquals("blue", PhonePrefs.theme(app))
        assertEquals(150, PhonePrefs.volume(app))
        assertTrue(PhonePrefs.autoOn(app) && PhonePrefs.autoLink(app))
        PhoneBook.load(app)
        assertTrue(PhoneBook.answerOn)
        tap("Done")
        tap("Earpiece")
        assertTrue(ui.speaker && Ear.speaker)
    }

    @Test fun aMessagePlaysCountsDownPausesStopsAndIsSavedAndDeleted() {
        assertTrue(ui.unheard)
        rule.onNodeWithText("Inbox ● new").assertExists()
        tap("Play")
        assertEquals("Playing.", ui.status)
        assertEquals("m1", ui.playingId)
        assertFalse(ui.unheard)
        // After about a second, two of the three seconds are left.
        until { ui.playingLeft == 2 }
        until { Speaker.samples.get() >= 3 * 8000 }
        tap("Pause")
        assertEquals("Paused.", ui.status)
        assertTrue(ui.playingPaused)
        // While paused the countdown must hold at 2, even after 1.5 seconds.
        Thread.sleep(1500)
        assertEquals(2, ui.playingLeft)
        tap("Resume")
        assertEquals("Playing.", ui.status)
        tap("Stop")
        assertEquals("", ui.playingId)
        assertEquals("Ready.", ui.status)
        // A second Save is refused. The first Delete empties the inbox, and the second hits the
        // saved copy.
        tap("Save")
        assertEquals(listOf("m1"), ui.saved.map { it.id })
        tap("Save")
        assertEquals("Already saved.", ui.status)
        tap("Delete")
        assertTrue(ui.mail.isEmpty())
        tap("Delete")
        assertTrue(ui.saved.isEmpty())
    }

    @Test fun aRecordedGreetingPlaysBack() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSourceProvider { Tone }
        tap("Record greeting")
        assertEquals("Recording the greeting.", ui.status)
        assertTrue(PhoneModel.wantsMic())
        Thread.sleep(1000)
        tap("Stop greeting")
        assertEquals("Greeting saved.", ui.status)
        assertTrue(ui.hasGreet)
        // About a second of recording must give at least 3000 bytes of greeting.
        assertTrue(PhoneBook.greet.size >= 3000)
        tap("Play greeting")
        assertEquals("Playing the greeting.", ui.status)
        // Playback must reach two samples for each greeting byte, which is four bits a sample.
        until { Speaker.samples.get() >= PhoneBook.greet.size * 2 }
    }

    /**
     * Without a call or a handle, each button only sets a status line.
     */
    @Test fun aNoteNeedsSomeoneToCall() {
        tap("Record note")
        assertEquals("Call someone first.", ui.status)
        tap("Call")
        assertEquals("Type a handle to call.", ui.status)
    }
}
