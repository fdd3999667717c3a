/*
 * Keeps the technician's marks in an id-keyed map that handle() edits from JSON messages, and
 * redraws after every change. onDraw scales each stored fraction by the view's current size. It
 * paints marks in first-added order, then the pointer dot, then the caption on top. Pen strokes
 * remove themselves after their ttl through a callback posted on the view. fitDisplay and
 * refreshDisplay keep the window as large as the real display.
 */
package com.brivetix.assist

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.hardware.display.DisplayManager
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.WindowManager
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject

/**
 * The canvas of the technician's marks, as large as the whole screen. Coordinates are normalized,
 * so each mark is scaled to the view's size when drawn.
 */
class MarksView(context: Context) : View(context) {
    /**
     * Insertion order is draw order. Putting an existing id again keeps its old place, so a
     * replaced mark does not jump on top.
     */
    private val anns = LinkedHashMap<String, Ann>()
    private var pointer: PointF? = null
    private var caption = ""
    private val density = resources.displayMetrics.density
    private val pointerColor = context.getColor(R.color.signal)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 16 * density
        textAlign = Paint.Align.CENTER
    }
    /**
     * Reused by spot and pen marks. Path.reset() keeps the fill type, so each use sets the fill
     * type anew.
     */
    private val path = Path()

    /**
     * An "ann" message: op "add" (the default) adds or replaces its [parseAnn] "ann" by id, "del"
     * removes "id", "clear" removes all, "pointer" moves the pointer to "x", "y".
     */
    fun handle(m: JSONObject) {
        // A missing op counts as add, and an unknown op changes nothing. When parseAnn gives null,
        // nothing is added.
        when (m.optString("op", "add")) {
            "add" -> parseAnn(m.optJSONObject("ann"))?.let { add(it) }
            "del" -> anns.remove(m.optString("id"))
            "clear" -> anns.clear()
            "pointer" -> pointer = PointF(m.optDouble("x").toFloat(), m.optDouble("y").toFloat())
        }
        invalidate()
    }

    /**
     * The identity check lets a stale timer pass over a newer mark with the same id. For example,
     * pen p with ttl 1000 is added at 0 and replaced at 500, and it stays until the second timer
     * fires at 1500.
     */
    private fun add(a: Ann) {
        a.t0 = SystemClock.uptimeMillis()
        anns[a.id] = a
        if (a is PenAnn) postDelayed({ if (anns[a.id] === a) { anns.remove(a.id); invalidate() } }, a.ttl)
    }

    fun hidePointer() {
        pointer = null
        invalidate()
    }

    fun setCaption(text: String) {
        caption = text
        invalidate()
    }

    /** Sizes the window to the whole screen as it is now, so it matches what is captured. */
    fun fitDisplay(lp: WindowManager.LayoutParams): WindowManager.LayoutParams {
        // getRealMetrics counts the system bars too, so the window covers the whole panel. Width
        // and height swap after a rotation.
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        context.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics)
        lp.width = metrics.widthPixels
        lp.height = metrics.heightPixels
        return lp
    }

    /** Refits the canvas after a rotation. */
    fun refreshDisplay() {
        context.getSystemService(WindowManager::class.java)
            .updateViewLayout(this, fitDisplay(layoutParams as WindowManager.LayoutParams))
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        for (a in anns.values) {
            stroke.color = a.color
            fill.color = a.color
            when (a) {
                is BoxAnn -> {
                    // Example: x 0.1, y 0.2, w 0.3, h 0.4 in a 1000 by 2000 view give left 100,
                    // top 400, right 400, bottom 1200.
                    val (left, top) = a.x * w to a.y * h
                    val (right, bottom) = (a.x + a.w) * w to (a.y + a.h) * h
                    if (a.spot) {
                        path.reset()
                        // Even-odd fills only the area covered once, which is the screen minus the
                        // box, so the box stays clear.
                        path.fillType = Path.FillType.EVEN_ODD
                        path.addRect(0f, 0f, w, h, Path.Direction.CW)
                        path.addRect(left, top, right, bottom, Path.Direction.CW)
                        fill.color = 0x99000000.toInt()
                        canvas.drawPath(path, fill)
                    }
                    canvas.drawRect(left, top, right, bottom, stroke)
                }
                is ArrowAnn -> {
                    val x2 = a.x2 * w
                    val y2 = a.y2 * h
                    val angle = atan2(y2 - a.y1 * h, x2 - a.x1 * w)
                    val head = 16 * density
                    canvas.drawLine(a.x1 * w, a.y1 * h, x2, y2, stroke)
                    for (side in floatArrayOf(-0.5f, 0.5f)) {
                        // Adding pi points back along the shaft, and the half-radian offsets splay
                        // the two barbs. A shaft pointing right gets barbs up-left and down-left.
                        val back = angle + Math.PI.toFloat() + side
                        canvas.drawLine(x2, y2, x2 + head * cos(back), y2 + head * sin(back), stroke)
                    }
                }
                is ClickAnn -> {
                    canvas.drawCircle(a.x * w, a.y * h, 14 * density, stroke)
                    // A baseline 6dp below the centre puts the number inside the ring. An n of
                    // zero or less draws the ring alone.
                    if (a.n > 0) canvas.drawText(a.n.toString(), a.x * w, a.y * h + 6 * density, fill)
                }
                is PenAnn -> {
                    path.reset()
                    path.fillType = Path.FillType.WINDING
                    // An odd trailing value is ignored, and no pairs leave the path empty.
                    for (i in 0 until a.pts.size / 2) {
                        val x = a.pts[i * 2] * w
                        val y = a.pts[i * 2 + 1] * h
                        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    canvas.drawPath(path, stroke)
                }
            }
        }
        pointer?.let {
            fill.color = pointerColor
            canvas.drawCircle(it.x * w, it.y * h, 8 * density, fill)
        }
        if (caption.isNotEmpty()) {
            fill.color = 0xCC16212E.toInt()
            // Worked: a 200px caption at density 2 gives half 124px, so the band is 248px wide,
            // centred near the bottom.
            val half = fill.measureText(caption) / 2 + 12 * density
            canvas.drawRect(w / 2 - half, h - 96 * density, w / 2 + half, h - 60 * density, fill)
            fill.color = Color.WHITE
            canvas.drawText(caption, w / 2, h - 72 * density, fill)
        }
    }
}
