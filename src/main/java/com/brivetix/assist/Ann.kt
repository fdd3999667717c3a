package com.brivetix.assist

/**
 * One annotation as the tech draws it. Coordinates are normalized to the viewport.
 */
sealed class Ann(val id: String, val color: Int) {

    /** Start time of this annotation. */
    var t0: Long = 0L
}
