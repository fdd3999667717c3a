package com.brivetix.assist

/** A rectangle at ([x], [y]) of size [w] x [h]; a [spot] dims everything outside it instead. */
class BoxAnn(id: String, color: Int, val x: Float, val y: Float, val w: Float, val h: Float, val spot: Boolean) :
    Ann(id, color)
