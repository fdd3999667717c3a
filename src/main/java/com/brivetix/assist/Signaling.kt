/*
 * Opens one OkHttp WebSocket per connect(), sending the session code and bearer token as headers.
 * Callbacks run on OkHttp's thread, not the main thread. Frames that aren't JSON objects are
 * dropped. A server close and a failure both lead to closed(), which reports only once. send() and
 * close() do nothing before connect().
 */
package com.brivetix.assist

import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The session's WebSocket to the assist server (/ws), authenticated like /api/ice. [onMessage] gets
 * each JSON text message; [onClose] gets the close code once, 1006 when the connection failed.
 */
class Signaling(
    private val code: String,
    private val token: String,
    private val onMessage: (Signaling, JSONObject) -> Unit,
    private val onClose: (Signaling, Int) -> Unit,
) {
    private var ws: WebSocket? = null
    private val closed = AtomicBoolean(false)

    fun connect() {
        val req = Request.Builder()
            .url(Api.baseUrl + "/ws")
            .header("User-Agent", Api.userAgent)
            .header("Authorization", "Bearer $token")
            .header("X-Session-Code", code)
            .build()
        ws = Api.client.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { JSONObject(text) }.getOrNull()?.let { onMessage(this@Signaling, it) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering with the peer's code completes the close handshake.
                webSocket.close(code, null)
                closed(code)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(1006)
        })
    }

    fun send(m: JSONObject) {
        ws?.send(m.toString())
    }

    fun close() {
        ws?.close(1000, null)
    }

    private fun closed(code: Int) {
        // The flag is never reset, so a close after a failure, or the reverse, stays silent.
        if (closed.compareAndSet(false, true)) onClose(this, code)
    }
}
