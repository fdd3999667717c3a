/*
 * Walks the steps before sharing: a link or typed code, load errors, the terms and their
 * acceptance, and the marks explainer. It also covers the permissions and consent behind the share
 * button. Titles are checked through string resources formatted with names the test server returns
 * for each session.
 */
package com.brivetix.assist

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.brivetix.assist.stub.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** From a link or a typed code through the terms and the marks explainer to sending. */
class SessionFlowTest : AppTest() {
    /**
     * The technician's name on the default session, used to format expected titles.
     */
    private val marta = "Marta Ruiz"

    /** Delivers a link to the running activity, as the system does for a singleTask activity. */
    private fun newIntent(link: String) = screen!!.onActivity {
        val started = it.intent
        // onNewIntent is protected, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent", ClassParameter.from(Intent::class.java, link(link)))
        it.intent = started // ActivityScenario finds its activity by the intent it started
    }

    @Test fun linksOpenTheSessionAndBadOrMidShareLinksAreIgnored() {
        // A web link with dashes in the code opens that session's terms.
        open("https://assist.example/s/123-456-789")
        see(s(R.string.terms_title, marta))
        // Eight digits is not a code, so the code entry shows.
        open("nibbleassist://12345678")
        see(s(R.string.code_title))
        Assist.update { it.copy(sharing = true) }
        // While sharing, a new link is ignored, and the code entry stays once sharing ends.
        newIntent("nibbleassist://123-456-789")
        Assist.update { it.copy(sharing = false) }
        compose.waitForIdle()
        assertTrue(shows(s(R.string.code_title)))
        newIntent("nibbleassist://123-456-789")
        see(s(R.string.terms_title, marta))
    }

    @Test fun typedCodeKeepsNineDigitsAndShortOneIsInvalid() {
        open("nibbleassist://x")
        val field = compose.onNodeWithText(s(R.string.code_label))
        // Only the digits are kept, 123 here, which is too short to continue.
        field.performTextInput("12a-3")
        tap(s(R.string.continue_btn))
        see(s(R.string.code_invalid))
        // Appended, the field holds 12345678901, which is cut to its first nine digits.
        field.performTextInput("45678901")
        field.assertTextEquals(s(R.string.code_label), "123456789")
        tap(s(R.string.continue_btn))
        see(s(R.string.terms_title, marta))
    }

    @Test fun loadErrorsShowTheirTextsAndNetworkRetries() {
        // Each code sits in a different server state, and none of these offers a retry.
        for ((code, title, body) in listOf(
            Triple("000000000", R.string.err_not_found_title, R.string.err_not_found),
            Triple("222333444", R.string.err_expired_title, R.string.err_expired),
            Triple("777888999", R.string.err_ended_title, R.string.err_ended),
        )) {
            open("nibbleassist://$code")
            see(s(title))
            assertTrue(shows(s(body)))
            assertFalse(shows(s(R.string.retry)))
            tap(s(R.string.other_code))
            see(s(R.string.code_title))
        }
        // Going offline gives the network error, the only one with a retry.
        stub.offline = true
        open("nibbleassist://123456789")
        see(s(R.string.err_network_title))
        assertTrue(shows(s(R.string.err_network)))
        stub.offline = false
        tap(s(R.string.retry))
        see(s(R.string.terms_title, marta))
    }

    /**
     * All TextViews in the window, joined with commas; the terms text is found among them.
     */
    private fun termsText() = views(activity().window.decorView).filterIsInstance<TextView>().joinToString { it.text.toString() }

    @Test fun termsInChosenLanguageCheckNameAndConsentThenAccept() {
        open("nibbleassist://123456789")
        see(s(R.string.accept_btn))
        assertTrue(termsText().contains("Marta will see your screen"))
        open("nibbleassist://555000111")
        see(s(R.string.accept_btn))
        // The second session's terms come in its own language.
        assertTrue(termsText().contains("En Jon"))
        // This input, a lone letter between spaces, is refused.
        compose.onNodeWithText(s(R.string.name_label)).performTextInput(" J ")
        tap(s(R.string.accept_btn))
        see(s(R.string.err_name))
        // Appended, the field holds " J on  Sala ", so the name check passes and consent is asked
        // for next.
        compose.onNodeWithText(s(R.string.name_label)).performTextInput("on  Sala ")
        tap(s(R.string.accept_btn))
        see(s(R.string.err_agree))
        tap(s(R.string.agree_label))
        tap(s(R.string.accept_btn))
        see(s(R.string.marks_title, "Jon Sala"))
        // The saved name is trimmed, with the double space collapsed.
        assertEquals("J on Sala", Assist.session!!.name)
        // Acceptance stores the token in the assist preferences.
        assertNotNull(ctx.getSharedPreferences("assist", 0).getString("token", null))
    }

    @Test fun acceptRefusalsShowTheirScreenOrBanner() {
        open("nibbleassist://123456789")
        see(s(R.string.accept_btn))
        // The server's English terms change version after the screen loaded them, so accepting the
        // old version is refused.
        stub.sessions.getJSONObject("123456789").getJSONObject("terms").getJSONObject("en")
            .put("version", "en-4").put("html", "<p>New terms</p>")
        accept()
        see(s(R.string.err_terms_changed))
        assertTrue(termsText().contains("New terms"))
        stub.offline = true
        // A network failure leaves a banner on the terms, also on a second try.
        accept()
        see(s(R.string.err_network))
        accept()
        see(s(R.string.err_network))
        stub.offline = false
        // An expired session replaces the terms with its own screen.
        stub.sessions.getJSONObject("123456789").put("state", "expired")
        accept()
        see(s(R.string.err_expired_title))
    }

    @Test fun marksExplainerAllowOpensSettingsAndSkipGoesToReady() {
        acceptSession()
        see(s(R.string.marks_allow))
        tap(s(R.string.marks_allow))
        // Allow asks for the overlay permission screen for a result.
        val settings = shadowOf(activity()).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        // Coming back goes to ready, titled with the user's first name.
        shadowOf(activity()).receiveResult(settings.intent, Activity.RESULT_OK, null)
        see(s(R.string.ready_title, "Ana"))
        acceptSession()
        see(s(R.string.marks_skip))
        tap(s(R.string.marks_skip))
        see(s(R.string.ready_title, "Ana"))
        // With the permission already granted, the explainer is skipped.
        ShadowSettings.setCanDrawOverlays(true)
        acceptSession()
        see(s(R.string.ready_title, "Ana"))
    }

    @Test fun sendAsksNotificationsThenConsentRefusedOrGranted() {
        ShadowSettings.setCanDrawOverlays(true)
        acceptSession()
        see(s(R.string.share_btn))
        tap(s(R.string.share_btn))
        // The share button first asks for notifications.
        val asked = shadowOf(activity()).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // -1 is a denial; the consent request follows anyway.
        activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        val refused = shadowOf(activity()).nextStartedActivityForResult
        shadowOf(activity()).receiveResult(refused.intent, Activity.RESULT_CANCELED, null)
        assertEquals(s(R.string.share_cancelled), ShadowToast.getTextOfLatestToast())
        // A cancelled consent starts no service.
        assertEquals(null, shadowOf(ctx).nextStartedService)
        share()
        assertTrue(Assist.live.value.sharing)
    }
}
