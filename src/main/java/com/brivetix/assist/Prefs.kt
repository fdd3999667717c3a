/*
 * Keeps the fields in a private preferences file named assist. save writes all three keys in one
 * asynchronous apply, and clear drops every key in that file.
 */
package com.brivetix.assist

import android.content.Context

/** The saved session (code, token and the user's name) in SharedPreferences. */
object Prefs {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("assist", Context.MODE_PRIVATE)

    fun save(ctx: Context, code: String, token: String, name: String) {
        prefs(ctx).edit().putString("code", code).putString("token", token).putString("name", name).apply()
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }
}
