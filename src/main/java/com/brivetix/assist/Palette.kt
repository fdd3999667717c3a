/*
 * Turns a mark message's colour name into an ARGB int. Names match exactly and case-sensitively,
 * and any other name, empty included, gives RED.
 */
package com.brivetix.assist

import android.graphics.Color

/** The technician's mark colours by name; an unknown name gets the signal red. */
object Palette {
    private const val RED = 0xFFFF3D57.toInt()

    fun of(name: String): Int = when (name) {
        "yellow" -> 0xFFFFC400.toInt()
        "green" -> 0xFF00C853.toInt()
        "blue" -> 0xFF2979FF.toInt()
        "white" -> Color.WHITE
        else -> RED
    }
}
