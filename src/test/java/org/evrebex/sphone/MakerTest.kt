/*
 * Puts a maker site in a temp directory and points the app at it through the sphone.maker
 * property. The site lists two Android versions and a rate of 0 pounds. One test then checks that
 * the update link opens the download page. It also checks that, once linked, a call is refused
 * with no payment made and no message sent.
 */
package org.evrebex.sphone

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.nio.file.Files
import org.evrebex.sphone.Phones.until
import org.evrebex.sphone.stubs.Peer
import org.evrebex.sphone.stubs.Stands
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the maker's site says: a newer version on the download page, and no usable rate. */
@RunWith(RobolectricTestRunner::class)
class MakerTest {
    @get:Rule(order = 0) val fresh = Phones.fresh()
    /**
     * Order 1 sets the property after the process reset and before the activity starts. after()
     * clears it for the tests that follow.
     */
    @get:Rule(order = 1) val site = object : ExternalResource() {
        override fun before() {
            val dir = Files.createTempDirectory("maker").toFile()
            // The page names Android versions 0.001 and 0.002, and RulesTest shows the app's own
            // shelf version is 1. Version 2 is therefore newer.
            dir.resolve("sphone.html").writeText("<p>Android: Version 0.001</p><p>Android: Version 0.002</p>")
            dir.resolve("n-rate.json").writeText("{\"ok\": true, \"gbp\": 0}")
            System.setProperty("sphone.maker", dir.path)
            Stands.link
        }
        override fun after() { System.clearProperty("sphone.maker") }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private val ui get() = PhoneModel.flow.value

    @Test fun aNewerVersionOffersTheDownloadAndNoRateMeansNoCall() {
        // The update URL is filled in after start, so the test waits for it before clicking.
        until { ui.updateUrl.isNotEmpty() }
        rule.onNodeWithText("Update available").performScrollTo().performClick()
        assertEquals(PhoneModel.DOWNLOAD, shadowOf(rule.activity).nextStartedActivity.dataString)
        rule.onNodeWithText("Connect").performScrollTo().performClick()
        Phones.linked()
        val before = Stands.link.balance
        val hank = Peer("hank")
        rule.onNodeWithText("Handle to call").performScrollTo().performTextInput(hank.handle)
        rule.onNodeWithText("Call").performScrollTo().performClick()
        until { ui.status == "No rate, no call." }
        assertEquals("idle", ui.mode)
        // A zero rate must stop the call before any money moves or any invite reaches hank.
        assertEquals(before, Stands.link.balance)
        assertEquals(emptyList<String>(), hank.inbox().map { it.getString("kind") })
    }
}
