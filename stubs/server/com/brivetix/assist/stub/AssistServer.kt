/*
 * STAND-IN for the assist server, on OkHttp's MockWebServer. It holds the sessions of a data file
 * (stubs/sessions.json) and answers the REST calls and the WebSocket that the app makes, with the
 * technician's side of each session at /ws/tech/<code>.
 */
package com.brivetix.assist.stub

import java.io.File
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject

class AssistServer(private val data: File = File("stubs/sessions.json")) {
    private val server = MockWebServer()
    private var seed = JSONObject()
    private val tokens = HashMap<String, String>()
    private val users = HashMap<String, WebSocket>()
    private val techs = HashMap<String, WebSocket>()

    /** The sessions by code; a session's "state" is open, expired or ended. */
    val sessions: JSONObject get() = seed.getJSONObject("sessions")

    /** While true every connection is dropped, as when the server can't be reached. */
    @Volatile var offline = false
        set(value) {
            field = value
            if (value) drop()
        }

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(): AssistServer {
        reset()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@AssistServer) { route(request) }
        }
        server.start()
        return this
    }

    /** Back to the data file's sessions, with no tokens and no sockets. */
    @Synchronized fun reset() {
        drop()
        tokens.clear()
        seed = JSONObject(data.readText())
        offline = false
    }

    @Synchronized private fun drop() {
        (users.values + techs.values).forEach { it.close(1001, "going away") }
        users.clear()
        techs.clear()
    }

    private fun route(r: RecordedRequest): MockResponse {
        if (offline) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val parts = r.requestUrl!!.encodedPath.trim('/').split('/')
        val token = r.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        return when {
            parts == listOf("ws") -> socket(Side(r.getHeader("X-Session-Code").orEmpty(), "user", token))
            parts.size == 3 && parts[0] == "ws" && parts[1] == "tech" -> socket(Side(parts[2], "tech", null))
            parts == listOf("api", "ice") ->
                if (tokens[token].let { it != null && it == r.getHeader("X-Session-Code") }) json(200, JSONObject().put("iceServers", seed.get("iceServers")))
                else error(401, "unauthorized")
            parts.size >= 3 && parts[0] == "api" && parts[1] == "s" -> {
                val s = sessions.optJSONObject(parts[2]) ?: return error(404, "not_found")
                val state = s.optString("state")
                when {
                    state != "open" -> error(410, state)
                    parts.size == 3 -> json(200, JSONObject(s.toString()).put("code", parts[2]).apply { remove("state") })
                    parts[3] == "accept" && r.method == "POST" -> accept(parts[2], s, JSONObject(r.body.readUtf8()))
                    else -> error(404, "not_found")
                }
            }
            else -> error(404, "not_found")
        }
    }

    private fun accept(code: String, s: JSONObject, body: JSONObject): MockResponse {
        val current = s.getJSONObject("terms").optJSONObject(body.optString("lang"))?.optString("version")
        return when {
            body.optString("name").isBlank() -> error(400, "name_required")
            !body.optBoolean("agree") -> error(400, "agree_required")
            current != body.optString("version") -> error(409, "terms_changed")
            else -> UUID.randomUUID().toString().let { tokens[it] = code; json(200, JSONObject().put("token", it)) }
        }
    }

    private fun json(status: Int, o: JSONObject) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun error(status: Int, error: String) = json(status, JSONObject().put("error", error))

    private fun socket(side: Side) = MockResponse().withWebSocketUpgrade(side)

    private fun peer(role: String, present: Boolean) =
        JSONObject().put("t", "peer").put("role", role).put("present", present).toString()

    /** One side of a session's WebSocket: the user (with a token) or the technician. */
    private inner class Side(val code: String, val role: String, val token: String?) : WebSocketListener() {
        private val mine get() = if (role == "user") users else techs
        private val other get() = if (role == "user") techs else users

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@AssistServer) {
            val s = sessions.optJSONObject(code)
            when {
                s == null -> webSocket.close(4004, "not_found")
                token != null && tokens[token] != code -> webSocket.close(4003, "auth")
                s.optString("state") != "open" -> webSocket.close(4010, "ended")
                else -> {
                    mine.put(code, webSocket)?.close(4001, "replaced")
                    if (role == "user") webSocket.send(JSONObject().put("t", "joined").put("techPresent", code in techs).toString())
                    else if (code in users) webSocket.send(peer("user", true))
                    other[code]?.send(peer(role, true))
                }
            }
            Unit
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@AssistServer) {
            if (mine[code] !== webSocket) return
            if (role == "tech" && JSONObject(text).optString("t") == "end") {
                sessions.getJSONObject(code).put("state", "ended")
                users.remove(code)?.run { send("{\"t\":\"ended\"}"); close(4010, "ended") }
            } else {
                other[code]?.send(text)
            }
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            gone(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) = synchronized(this@AssistServer) {
            if (mine.remove(code, webSocket)) other[code]?.send(peer(role, false))
        }
    }

    companion object {
        /** One server for the whole JVM, started on first use; the app's assist.server points at it. */
        val shared by lazy { AssistServer().start().also { System.setProperty("assist.server", it.url) } }
    }
}
