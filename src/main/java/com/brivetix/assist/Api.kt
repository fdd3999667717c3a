/*
 * Wraps the assist server's REST endpoints as blocking calls that share one OkHttpClient, so
 * callers must keep them off the main thread. Every request is built by request(), which prefixes
 * baseUrl and sets the User-Agent, and every response passes through call(), which parses the JSON
 * and raises ApiError on failure. The token returned by accept() is what iceServers() needs, so
 * session() and accept() come before it.
 */
package com.brivetix.assist

import android.os.Build
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.PeerConnection
import java.util.concurrent.TimeUnit

/**
 * Thin, blocking HTTP helpers for the assist server's REST endpoints. All calls throw
 * [ApiError] on non-2xx with the server's error code, or `http_<status>` when it sends none.
 */
object Api {
    class ApiError(val error: String, val status: Int) : Exception(error)

    data class SessionInfo(
        val code: String,
        /** The technician's name. */
        val techName: String,
        /** Which of [terms] the server would show the user by default. */
        val lang: String,
        /** The session's terms, by language code. */
        val terms: Map<String, Terms>,
    )

    data class Terms(val html: String, val version: String)

    /**
     * Trimming trailing slashes keeps paths such as /api/ice from producing a double slash when
     * they are appended.
     */
    val baseUrl: String = BuildConfig.SERVER_URL.trimEnd('/')

    // Identify the app and the OS to the server.
    val userAgent =
        "BrivetixAssist/1.0-vm (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"

    // 15s connect and 20s read timeouts; a 20s ping keeps long-lived connections open.
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private fun call(req: Request): JSONObject {
        // use closes the response on every path, including when ApiError is thrown.
        client.newCall(req).execute().use { res ->
            val body = res.body?.string().orEmpty()
            // An empty or non-JSON body becomes an empty object. A failing response then maps to
            // http_<status>, for example http_502, and a successful one yields an object with no
            // keys.
            val json = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
            if (!res.isSuccessful) {
                throw ApiError(json.optString("error", "http_${res.code}"), res.code)
            }
            return json
        }
    }

    private fun request(path: String) = Request.Builder()
        .url(baseUrl + path)
        .header("User-Agent", userAgent)

    /** GET /api/s/{code} — public, no auth. */
    fun session(code: String): SessionInfo {
        val o = call(request("/api/s/$code").build())
        // LinkedHashMap keeps the languages in the order keys() returns them.
        val terms = LinkedHashMap<String, Terms>()
        o.optJSONObject("terms")?.let { all ->
            for (lang in all.keys()) {
                // A language entry that isn't an object is skipped, and a missing html or version
                // becomes an empty string.
                val t = all.optJSONObject(lang) ?: continue
                terms[lang] = Terms(t.optString("html"), t.optString("version"))
            }
        }
        // Missing fields fall back: code to the one requested, lang to "es", and techName to an
        // empty string.
        return SessionInfo(
            code = o.optString("code", code),
            techName = o.optString("techName"),
            lang = o.optString("lang", "es"),
            terms = terms,
        )
    }

    /** POST /api/s/{code}/accept — returns the user's session token. */
    fun accept(code: String, name: String, lang: String, version: String): String {
        val payload = JSONObject()
            .put("name", name)
            .put("lang", lang)
            .put("version", version)
            .put("agree", true)
        val req = request("/api/s/$code/accept")
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // A 2xx response without a token throws JSONException from getString, not ApiError.
        return call(req).getString("token")
    }

    /** GET /api/ice — Bearer token + X-Session-Code. Returns WebRTC ICE servers. */
    fun iceServers(code: String, token: String): List<PeerConnection.IceServer> {
        val req = request("/api/ice")
            .header("Authorization", "Bearer $token")
            .header("X-Session-Code", code)
            .build()
        // A response with no iceServers array gives an empty list, not an error.
        val arr = call(req).optJSONArray("iceServers") ?: return emptyList()
        val out = mutableListOf<PeerConnection.IceServer>()
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            // `urls` can be a string or an array of strings.
            val urls: List<String> = when (val u = s.opt("urls")) {
                is JSONArray -> (0 until u.length()).map { u.getString(it) }
                is String -> listOf(u)
                else -> emptyList()
            }
            // An entry without any usable urls is dropped instead of being built.
            if (urls.isEmpty()) continue
            out.add(
                PeerConnection.IceServer.builder(urls)
                    .setUsername(s.optString("username", ""))
                    .setPassword(s.optString("credential", ""))
                    .createIceServer(),
            )
        }
        return out
    }
}
