/*
 * Shares with the overlay permission on, drives the canvas from a Tech socket and checks the
 * recorded draw calls. Other tests grant the permission mid-share or call parseAnn directly.
 * overlays() reads the windows registered with the service's window manager, keeping only the
 * canvas and the pill.
 */
package com.brivetix.assist

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** The technician's marks over the screen, and the pill's stop. */
class MarksTest : AppTest() {
    /** The windows over other apps: the marks canvas and the pill. */
    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service!!.get().getSystemService(WindowManager::class.java)).views
            .filter { it is MarksView || it is LinearLayout }

    /**
     * single() fails when no canvas or more than one is shown.
     */
    private fun marks() = overlays().filterIsInstance<MarksView>().single()

    /** What the marks canvas draws now. */
    private fun drawn(): ShadowCanvas {
        // A 1×1 bitmap is enough, because the shadow records calls rather than pixels. A fresh
        // canvas means the counts cover one draw.
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        marks().draw(canvas)
        return shadowOf(canvas)
    }

    private fun Tech.pipOpen(): Boolean {
        var open = false
        // True if any of the next three pip messages, two seconds each, says open.
        repeat(3) { open = open || next("pip", seconds = 2)?.getBoolean("open") == true }
        return open
    }

    @Test fun marksCanvasAndPillShowWithThePermissionAndDrawTheTechniciansMarks() {
        ShadowSettings.setCanDrawOverlays(true)
        share()
        val tech = Tech()
        assertTrue(tech.pipOpen())
        val pill = overlays().filterIsInstance<LinearLayout>().single()
        val texts = (0 until pill.childCount).map { (pill.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf(s(R.string.pill_sharing), s(R.string.pill_stop)), texts)
        val w = marks().width.toFloat()
        val h = marks().height.toFloat()
        // The bad rect lacks h and draws nothing. The pointer travels as an ann message with its
        // own op.
        for (m in listOf(
            """{"t":"ann","ann":{"id":"r","type":"rect","x":0.1,"y":0.2,"w":0.3,"h":0.4,"color":"green"}}""",
            """{"t":"ann","ann":{"id":"bad","type":"rect","x":0.1,"y":0.2,"w":0.3}}""",
            """{"t":"ann","ann":{"id":"s","type":"spot","x":0.5,"y":0.5,"w":0.2,"h":0.2}}""",
            """{"t":"ann","ann":{"id":"a","type":"arrow","x1":0,"y1":0,"x2":0.5,"y2":1}}""",
            """{"t":"ann","ann":{"id":"c","type":"click","x":0.5,"y":0.25,"n":3,"color":"blue"}}""",
            """{"t":"ann","ann":{"id":"p","type":"pen","pts":[[0,0],[1,1]],"ttl":1000}}""",
            """{"t":"ann","op":"pointer","x":0.25,"y":0.75}""",
            """{"t":"caption","text":"Pulsa aquí"}""",
        )) tech.send(m)
        // The click's number and the caption are the only texts, and the caption is sent last, so
        // every message has been handled.
        waitFor { drawn().textHistoryCount == 2 }
        var c = drawn()
        assertEquals(3, c.rectPaintHistoryCount) // rect, spot, caption's background
        // Rect r: x 0.1 plus w 0.3 ends at 0.4w, and y 0.2 plus h 0.4 ends at 0.6h.
        assertEquals(listOf(0.1f * w, 0.2f * h, 0.4f * w, 0.6f * h), c.getDrawnRect(0).let { listOf(it.left, it.top, it.right, it.bottom) })
        assertEquals(Palette.of("green"), c.getDrawnRect(0).paint.color)
        assertEquals(3, c.linePaintHistoryCount) // the arrow and its head
        // The shaft is drawn first and ends at the head, halfway across and at the bottom.
        assertEquals(listOf(0.5f * w, h), c.getDrawnLine(0).let { listOf(it.stopX, it.stopY) })
        // The click's ring comes first, then the pointer dot, which draws after all marks.
        assertEquals(listOf(0.5f * w, 0.25f * h, 0.25f * w, 0.75f * h), (0..1).flatMap { c.getDrawnCircle(it).let { e -> listOf(e.centerX, e.centerY) } })
        assertEquals(listOf("3", "Pulsa aquí"), (0..1).map { c.getDrawnTextEvent(it).text })
        assertEquals(2, c.pathPaintHistoryCount) // the spot's dimming and the pen
        // The pen's 1000ms ttl runs out as waitFor moves the looper clock.
        waitFor { drawn().pathPaintHistoryCount == 1 }
        tech.send("""{"t":"ann","op":"del","id":"r"}""")
        waitFor { drawn().rectPaintHistoryCount == 2 }
        tech.send("""{"t":"ann","op":"clear"}""")
        // Clear leaves the pointer and the caption: one circle and the caption's background.
        waitFor { drawn().rectPaintHistoryCount == 1 && drawn().circlePaintHistoryCount == 1 }
        tech.socket.close(1000, null)
        // Closing the technician's socket hides the pointer.
        waitFor { drawn().circlePaintHistoryCount == 0 }
        RuntimeEnvironment.setQualifiers("+land")
        service!!.get().onConfigurationChanged(ctx.resources.configuration)
        // After the rotation the window is refitted in landscape.
        waitFor { marks().layoutParams.width > marks().layoutParams.height }
        ShadowToast.reset()
        // The pill's second child is its stop label.
        pill.getChildAt(1).performClick()
        waitFor { !Assist.live.value.sharing }
        assertTrue(overlays().isEmpty())
        assertEquals(s(R.string.stopped_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test fun enablingMarksMidShareShowsThemOnceGranted() {
        share()
        val tech = Tech()
        // Without the permission the app reports the overlays as closed and shows none.
        assertFalse(tech.pipOpen())
        see(s(R.string.marks_off, "Marta Ruiz"))
        assertTrue(overlays().isEmpty())
        ShadowSettings.setCanDrawOverlays(true)
        tap(s(R.string.marks_enable))
        // The enable tap takes effect only once the service gets its intent.
        deliver()
        assertTrue(tech.pipOpen())
        see(s(R.string.marks_on, "Marta Ruiz"))
        assertEquals(2, overlays().size)
    }

    @Test fun parseAnnKeepsOnlyWellFormedShapesAndClampsThem() {
        fun p(ann: String) = parseAnn(JSONObject(ann))
        // These are rejected: an empty id, a 41-character id, an unknown type, a string
        // coordinate, a non-numeric pen point and 2001 pen points.
        assertNull(p("""{"id":"","type":"click","x":0,"y":0}"""))
        assertNull(p("""{"id":"${"i".repeat(41)}","type":"click","x":0,"y":0}"""))
        assertNull(p("""{"id":"a","type":"star","x":0,"y":0}"""))
        assertNull(p("""{"id":"a","type":"arrow","x1":0,"y1":0,"x2":"1","y2":1}"""))
        assertNull(p("""{"id":"a","type":"pen","pts":[[0,0],["x",1]]}"""))
        assertNull(p("""{"id":"a","type":"pen","pts":${(0..2000).map { "[0,0]" }}}"""))
        val click = p("""{"id":"a","type":"click","x":-3,"y":9,"n":100,"color":"yellow"}""") as ClickAnn
        // Coordinates clamp to -0.5 through 1.5, so -3 and 9 become -0.5 and 1.5, and an n of 100
        // ends as 0.
        assertEquals(listOf(-0.5f, 1.5f, 0f), listOf(click.x, click.y, click.n.toFloat()))
        assertEquals(Palette.of("yellow"), click.color)
        val pen = p("""{"id":"a","type":"pen","pts":[[0,0],[2,-2]],"ttl":99999}""") as PenAnn
        // Points flatten to x, y pairs, each clamped: [2,-2] becomes 1.5, -0.5.
        assertEquals(listOf(0f, 0f, 1.5f, -0.5f), pen.pts.toList())
        assertEquals(60_000L, pen.ttl)
        // ttl is capped at 60000 and defaults to 12000 when absent. An empty pts list is still
        // accepted.
        assertEquals(12_000L, (p("""{"id":"a","type":"pen","pts":[]}""") as PenAnn).ttl)
    }
}
