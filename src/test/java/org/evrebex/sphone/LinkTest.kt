/*
 * Checks the Link session through the screen. It covers connecting and publishing the house card,
 * failing when the Link is down, replacing a token disarmed on the Link's side, and disconnecting.
 * It also checks that incoming notes are opened and their signatures checked. State is read from
 * PhoneModel's flow, and the private token is read by reflection.
 */
package org.evrebex.sphone

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.evrebex.sphone.Phones.until
import org.evrebex.sphone.stubs.Peer
import org.evrebex.sphone.stubs.Stands
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Connect, relink, disconnect, the card and listening, against the Link and house stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    @get:Rule(order = 0) val fresh = Phones.fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val ui get() = PhoneModel.flow.value
    /**
     * Reads PhoneModel's private static token. get(null) works because the field is static.
     */
    private val token get() = PhoneModel::class.java.getDeclaredField("token").apply { isAccessible = true }.get(null) as String

    /**
     * Reads Stands.link so that it exists before the activity and each test start.
     */
    @Before fun up() { Stands.link }

    private fun connect() {
        rule.onNodeWithText("Connect").performClick()
        Phones.linked()
    }

    @Test fun connectShowsTheLinkAndPublishesTheCard() {
        connect()
        assertEquals("alice", ui.handle)
        assertEquals("Ready.", ui.status)
        assertEquals("${Stands.link.balance} sats", ui.balance)
        assertFalse(ui.failed)
        // The card is published after connecting, so the test waits for phoneFee to appear. It
        // then checks that greetAddress is the Link's address.
        until { Stands.house.card("alice")?.has("phoneFee") == true }
        assertEquals(Stands.link.address, Stands.house.card("alice")!!.getString("greetAddress"))
        rule.onNodeWithText("Disconnect").assertExists()
    }

    @Test fun connectWithoutTheLinkShowsTheFailure() {
        // The Link is served again in finally, so that later tests still find it.
        Stands.link.stop()
        try {
            rule.onNodeWithText("Connect").performClick()
            until { ui.failed }
            assertEquals("Link: no Link", ui.status)
            assertFalse(ui.ready)
        } finally {
            Stands.link.serve()
        }
    }

    /**
     * The token is disarmed on the Link alone. A note arriving then makes the phone call the Link,
     * and that call must arm a new, different token.
     */
    @Test fun aTokenDisarmedBehindTheAppIsReplacedOnTheNextLinkCall() {
        connect()
        val old = token
        Stands.link.disarm(old)
        Peer("dave").send("note", "n-relink", audio = "AAAA")
        until { ui.mail.any { it.id == "n-relink" } }
        assertTrue(Stands.link.isArmed(token))
        assertTrue(token != old)
    }

    @Test fun disconnectDisarmsAndReturnsToNotReady() {
        connect()
        val armed = token
        rule.onNodeWithText("Disconnect").performClick()
        // Disconnect must leave the phone not ready and disarm the token that was in use.
        until { !ui.ready && ui.status == "Disconnected." }
        assertFalse(Stands.link.isArmed(armed))
        rule.onNodeWithText("Connect").assertExists()
    }

    @Test fun aSealedSignedMessageIsOpenedAndAForgedOneDropped() {
        connect()
        val erin = Peer("erin")
        // The forged note comes first. It must be dropped and logged, while the signed one after
        // it is shown, from erin and unheard.
        erin.send("note", "n-forged", audio = "AAAA", forged = true)
        erin.send("note", "n-signed", n = 1, secs = 4, audio = "BBBB")
        until { ui.mail.any { it.id == "n-signed" } }
        until { ui.log.contains("dropped note from erin: bad signature") }
        assertFalse(ui.mail.any { it.id == "n-forged" })
        assertEquals("erin", ui.mail.single { it.id == "n-signed" }.from)
        assertTrue(ui.unheard)
    }
}
