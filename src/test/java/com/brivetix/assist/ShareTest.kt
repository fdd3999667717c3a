/*
 * Runs ShareService as the app starts it, while a Tech socket plays the technician. It covers the
 * share announcement, offers and candidates tagged with a gen, snapshots and rotation. It also
 * covers ICE server lookup, reconnects, server close codes and the three ways to stop. Each stop
 * loop resets the server and shares anew.
 */
package com.brivetix.assist

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.webrtc.ScreenCapturerAndroid

/** ShareService as the app starts it, the technician on the stub server. */
class ShareTest : AppTest() {
    /**
     * A host candidate for generation gen at address.
     */
    private fun ice(gen: Int, address: String) =
        """{"t":"ice","gen":$gen,"candidate":{"candidate":"candidate:1 1 udp 1 $address 9 typ host","sdpMid":"0","sdpMLineIndex":0}}"""

    /**
     * A minimal answer SDP with one video line.
     */
    private fun answer(gen: Int) = """{"t":"answer","gen":$gen,"sdp":{"type":"answer","sdp":"v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n"}}"""

    /**
     * 411 by 914 dp at xxhdpi, 3 px per dp, is a 1233 by 2742 px panel.
     */
    @Test @Config(qualifiers = "w411dp-h914dp-xxhdpi")
    fun sharingOffersToTheTechnicianAndFollowsAnswersAndCandidatesByGeneration() {
        share()
        assertEquals(s(R.string.notif_stop), shadowOf(service!!.get()).lastForegroundNotification.actions[0].title)
        repeat(25) { waitFor { true }; Thread.sleep(20) } // the app joins before the technician comes
        val tech = Tech()
        val share = tech.next("share")!!
        val (w, h) = share.getInt("w") to share.getInt("h")
        // The announced size is portrait, even on both sides, and scaled to a height of about
        // 1280.
        assertTrue(w % 2 == 0 && h % 2 == 0 && h in 1278..1280 && w < h)
        // Closed, because the overlay permission is off.
        assertFalse(tech.next("pip")!!.getBoolean("open"))
        val offer = tech.next("offer")!!
        assertEquals(1, offer.getInt("gen")) // none was made while the app was alone
        // The offer carries a bandwidth line of 2500 kbps.
        assertTrue(offer.getJSONObject("sdp").getString("sdp").contains("b=AS:2500"))
        assertEquals(1, tech.next("ice")!!.getInt("gen"))
        // An early candidate waits for the answer of its generation; this one fails the connection.
        tech.send(ice(1, "unreachable.invalid"))
        // An answer for generation 0 is stale, so no new offer follows within three seconds.
        tech.send(answer(0))
        assertNull(tech.next("offer", seconds = 3))
        // The matching answer releases the waiting candidate, after which a fresh offer with gen 2
        // follows.
        tech.send(answer(1))
        assertEquals(2, tech.next("offer")!!.getInt("gen"))
        tech.send("""{"t":"snapshot"}""")
        // A snapshot request shows a toast naming the technician.
        waitFor { ShadowToast.getTextOfLatestToast() == s(R.string.snapshot_toast, "Marta Ruiz") }
        RuntimeEnvironment.setQualifiers("+land")
        service!!.get().onConfigurationChanged(ctx.resources.configuration)
        val turned = tech.next("share")!!
        assertEquals(h to w, turned.getInt("w") to turned.getInt("h"))
    }

    @Test fun iceServersNeedTheSessionTokenAndTakeUrlsAsStringOrList() {
        // accept returns the session token that iceServers needs.
        val token = Api.accept("123456789", "Ana", "es", "es-3")
        val servers = Api.iceServers("123456789", token)
        // A url given as one string becomes a one-item list.
        assertEquals(listOf("stun:localhost:3478"), servers[0].urls)
        assertEquals(2, servers[1].urls.size)
        assertEquals("assist" to "relay-secret", servers[1].username to servers[1].password)
        // A valid token used with another session's code gets 401.
        assertEquals(401, assertThrows(Api.ApiError::class.java) { Api.iceServers("555000111", token) }.status)
    }

    @Test fun dropReconnectsAndCloseCodesReplaceOrReload() {
        share()
        var tech = Tech()
        tech.next("offer")!!
        // Going offline drops the app's socket, and the technician is marked gone.
        stub.offline = true
        waitFor { !Assist.live.value.techPresent }
        stub.offline = false
        // After the reconnect, a new technician gets a fresh offer.
        tech = Tech()
        tech.next("offer")!!
        // A second app-side socket with the same code and token displaces the app.
        val elsewhere = Request.Builder().url("${stub.url}/ws").header("X-Session-Code", "123456789")
            .header("Authorization", "Bearer ${Assist.session!!.token}").build()
        OkHttpClient().newWebSocket(elsewhere, object : WebSocketListener() {})
        see(s(R.string.err_replaced_title))
        assertFalse(Assist.live.value.sharing)
        share()
        stub.reset() // drops the socket and forgets the token: the app's reconnect gets 4003
        see(s(R.string.terms_title, "Marta Ruiz"))
        // The session and the saved token are both cleared.
        assertNull(Assist.session)
        assertNull(ctx.getSharedPreferences("assist", 0).getString("token", null))
    }

    @Test fun sessionOverShowsEndedAndOtherCodeStartsAgain() {
        share()
        stub.offline = true
        stub.sessions.remove("123456789") // the app's reconnect gets 4004
        stub.offline = false
        see(s(R.string.ended_title))
        tap(s(R.string.other_code))
        see(s(R.string.code_title))
        stub.reset()
        share()
        val tech = Tech()
        tech.next("offer")!!
        // The technician ending the session leads to the same screen.
        tech.send("""{"t":"end"}""")
        see(s(R.string.ended_title))
        tap(s(R.string.other_code))
        see(s(R.string.code_title))
        // Other code also forgets the session.
        assertNull(Assist.session)
    }

    @Test fun stopFromAppNotificationOrSystemTellsTheServerAndReturnsToReady() {
        // The app's stop button, the notification's stop action, and the system ending the
        // capture.
        for (stop in listOf(
            { tap(s(R.string.stop_btn)); deliver() },
            { shadowOf(service!!.get()).lastForegroundNotification.actions[0].actionIntent.send(); deliver() },
            { ScreenCapturerAndroid.systemStop() },
        )) {
            stub.reset()
            share()
            val tech = Tech()
            tech.next("offer")!!
            ShadowToast.reset()
            stop()
            // The server learns that sharing is off through a share message.
            assertFalse(tech.next("share")!!.getBoolean("sharing"))
            see(s(R.string.ready_title, "Ana"))
            assertEquals(s(R.string.stopped_toast), ShadowToast.getTextOfLatestToast())
            // The service stops itself each time.
            assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        }
    }
}
