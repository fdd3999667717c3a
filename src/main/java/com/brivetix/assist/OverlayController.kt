/*
 * Adds two windows through the service's WindowManager. One is a full-screen MarksView that lets
 * touches through; the other is a pill at the top centre whose stop label calls onStop. show()
 * adds them once and removes them when the overlay permission is gone. hide() removes whichever
 * exist. Callers feed technician messages to marks.
 */
package com.brivetix.assist

import android.app.Service
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Over other apps, while sharing: the technician's marks canvas, which lets every touch through, and
 * a pill that says the screen is shared and stops it. Both need the overlay permission.
 */
class OverlayController(private val service: Service, private val onStop: () -> Unit) {
    private val wm = service.getSystemService(WindowManager::class.java)
    private var pill: View? = null

    /** The marks canvas; null while not shown. */
    var marks: MarksView? = null
        private set

    /** Shows the canvas and the pill if the permission allows it; true when the canvas is shown. */
    fun show(): Boolean {
        if (!Settings.canDrawOverlays(service)) {
            hide()
            return false
        }
        // Already shown: adding again would stack duplicate windows.
        if (marks != null) return true
        val canvas = MarksView(service)
        // FLAG_NOT_TOUCHABLE passes every touch to the apps below.
        wm.addView(canvas, canvas.fitDisplay(params(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)))
        marks = canvas
        // No extra flags, so unlike the canvas the pill takes taps.
        val p = params(0).apply {
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // 48dp below the top edge, since gravity is TOP.
            y = dp(48)
        }
        pill = pillView().also { wm.addView(it, p) }
        return true
    }

    fun hide() {
        // Nulling both after removal makes a second hide() a no-op.
        marks?.let { wm.removeView(it) }
        pill?.let { wm.removeView(it) }
        marks = null
        pill = null
    }

    /**
     * Every overlay stays unfocusable, so keys keep going to the app beneath. Each is translucent,
     * so the canvas's empty areas show that app.
     */
    private fun params(flags: Int) = WindowManager.LayoutParams(
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    )

    private fun pillView() = LinearLayout(service).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(6), dp(6), dp(6))
        background = rounded(R.color.ink)
        addView(TextView(service).apply {
            setText(R.string.pill_sharing)
            setTextColor(service.getColor(R.color.paper))
        })
        addView(TextView(service).apply {
            setText(R.string.pill_stop)
            setTextColor(service.getColor(R.color.paper))
            setPadding(dp(14), dp(6), dp(14), dp(6))
            background = rounded(R.color.signal)
            setOnClickListener { onStop() }
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(12) })
    }

    private fun rounded(color: Int) = GradientDrawable().apply {
        setColor(service.getColor(color))
        cornerRadius = dp(20).toFloat()
    }

    /**
     * Truncates: 15dp at density 2.75 gives 41.
     */
    private fun dp(v: Int) = (v * service.resources.displayMetrics.density).toInt()
}
