/*
 * Turns one annotation JSON object into an Ann subtype, returning null instead of throwing when a
 * field is missing, has the wrong kind or breaks a limit. The type field picks the shape, and each
 * coordinate goes through num, so a missing or non-numeric coordinate aborts the whole parse
 * through the return null inside the constructor call.
 */
package com.brivetix.assist

import org.json.JSONObject

/** Default lifetime of a pen stroke, used when the JSON carries no ttl. */
private const val PEN_TTL: Long = 12_000

/** Build an [Ann] from its JSON form, or null if it isn't a shape we know. */
fun parseAnn(o: JSONObject?): Ann? {
    if (o == null) return null
    val id = o.optString("id")
    if (id.isEmpty() || id.length > 40) return null // empty or overlong ids are rejected
    val color = Palette.of(o.optString("color"))
    // rect and spot both build a BoxAnn, and the last argument is true only for spot; an unknown
    // or missing type yields null.
    return when (o.optString("type")) {
        "rect", "spot" -> BoxAnn(
            id, color,
            num(o, "x") ?: return null, num(o, "y") ?: return null,
            num(o, "w") ?: return null, num(o, "h") ?: return null, o.optString("type") == "spot"
        )
        "arrow" -> ArrowAnn(
            id, color,
            num(o, "x1") ?: return null, num(o, "y1") ?: return null,
            num(o, "x2") ?: return null, num(o, "y2") ?: return null
        )
        "click" -> ClickAnn(
            id, color,
            num(o, "x") ?: return null, num(o, "y") ?: return null,
            o.optInt("n", 0).let { if (it in 1..99) it else 0 }
        )
        "pen" -> {
            val arr = o.optJSONArray("pts") ?: return null
            if (arr.length() > 2000) return null // too many points
            // Each point takes two slots, x at 2i and y at 2i+1, so 3 points give a 6-float array.
            val pts = FloatArray(arr.length() * 2)
            for (i in 0 until arr.length()) {
                // A single malformed point, whether a non-array entry or a non-number coordinate,
                // rejects the whole stroke rather than being skipped.
                val p = arr.optJSONArray(i) ?: return null
                val x = p.opt(0); val y = p.opt(1)
                if (x !is Number || y !is Number) return null
                pts[i * 2] = x.toFloat().coerceIn(-0.5f, 1.5f) // allow some slack outside 0..1
                pts[i * 2 + 1] = y.toFloat().coerceIn(-0.5f, 1.5f)
            }
            // A pen may carry its own ttl (clamped to 0..60s); otherwise it uses the default.
            val ttl = if (o.has("ttl")) o.optLong("ttl", PEN_TTL).coerceIn(0L, 60_000L) else PEN_TTL
            PenAnn(id, color, pts, ttl)
        }
        else -> null
    }
}

/** A JSON number as a float in the protocol range, or null when it isn't one. */
private fun num(o: JSONObject, key: String): Float? =
    (o.opt(key) as? Number)?.toFloat()?.coerceIn(-0.5f, 1.5f)
