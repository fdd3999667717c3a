/*
 * Base for Robolectric tests that run the real activity and ShareService against
 * AssistServer.shared over the network. Every test starts with the server reset, no session, a
 * fresh live state and the overlay permission off. waitFor pumps the main looper while real time
 * passes, so socket replies can land. share walks from a link to a started service, and deliver
 * hands that service later intents. Tech is a separate socket that queues what the server forwards
 * to the technician.
 */
package com.brivetix.assist

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivetix.assist.stub.AssistServer
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

/** The app as the host runs it, against the stub assist server; the technician is played by [Tech]. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Empty because activities are launched through ActivityScenario, not by the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val ctx: Application = ApplicationProvider.getApplicationContext()
    val stub = AssistServer.shared
    var screen: ActivityScenario<MainActivity>? = null
    var service: ServiceController<ShareService>? = null

    @Before fun clean() {
        stub.reset()
        Assist.session = null
        Assist.update { Assist.Live() }
        ShadowSettings.setCanDrawOverlays(false)
    }

    @After fun close() {
        service?.destroy()
        screen?.close()
    }

    fun s(id: Int, vararg args: Any): String = ctx.getString(id, *args)

    /**
     * setClass makes the view intent explicit, so only MainActivity can take it.
     */
    fun link(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(ctx, MainActivity::class.java)

    fun open(link: String) {
        screen?.close()
        screen = ActivityScenario.launch(link(link))
    }

    /**
     * Never throws and accepts any number of matches, unlike onNodeWithText.
     */
    fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun see(text: String) = waitFor { shows(text) }

    /**
     * Scrolling first lets a node below the fold take the click.
     */
    fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Runs the main looper, its clock keeping pace, until [done]. */
    fun waitFor(done: () -> Boolean) {
        // Up to 500 rounds of 20ms looper time plus a 20ms sleep, about 10 s of each, before
        // failing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    fun accept(name: String = "Ana López") {
        compose.onNodeWithText(s(R.string.name_label)).performTextInput(name)
        tap(s(R.string.agree_label))
        tap(s(R.string.accept_btn))
    }

    /** Opens the session by its link and accepts its terms. */
    fun acceptSession() {
        open("nibbleassist://123456789")
        see(s(R.string.accept_btn))
        accept()
    }

    fun activity(): Activity {
        var a: Activity? = null
        // onActivity runs synchronously on the main thread, so a is set when it returns.
        screen!!.onActivity { a = it }
        return a!!
    }

    /** From a link to a running ShareService: terms accepted, consent given, service built and started. */
    fun share() {
        service?.destroy()
        // With notifications granted, the share button goes straight to the consent request.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        acceptSession()
        if (!android.provider.Settings.canDrawOverlays(ctx)) {
            see(s(R.string.marks_skip))
            tap(s(R.string.marks_skip))
        }
        see(s(R.string.share_btn))
        tap(s(R.string.share_btn))
        val consent = shadowOf(activity()).nextStartedActivityForResult
        shadowOf(activity()).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        // Start id 1 for the first command; deliver() uses 2.
        service = Robolectric.buildService(ShareService::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 1)
    }

    /** Hands the service the next intent the app started for it, as the system would. */
    fun deliver() {
        service!!.withIntent(shadowOf(ctx).nextStartedService).startCommand(0, 2)
    }

    /** The technician's side of a session on the stub server. */
    inner class Tech(code: String = "123456789") : WebSocketListener() {
        /**
         * Filled on OkHttp's thread and drained on the test thread.
         */
        private val inbox = LinkedBlockingQueue<JSONObject>()
        /**
         * Connects on construction, so the technician joins as soon as a Tech is made.
         */
        val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url("${stub.url}/ws/tech/$code").build(), this)

        override fun onMessage(webSocket: WebSocket, text: String) { inbox.add(JSONObject(text)) }

        fun send(m: String) = socket.send(m)

        /** The next message of type [t], skipping the others; null if none comes. */
        fun next(t: String, seconds: Int = 10): JSONObject? {
            // Runs seconds times 20 rounds of 50ms looper time and a 50ms poll. Messages of other
            // types are dropped for good.
            repeat(seconds * 20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                val m = inbox.poll(50, TimeUnit.MILLISECONDS)
                if (m != null && m.optString("t") == t) return m
            }
            return null
        }
    }
}
