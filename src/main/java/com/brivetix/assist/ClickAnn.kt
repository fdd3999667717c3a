package com.brivetix.assist

/** A click marker at ([x], [y]), numbered [n] (0 when unnumbered). */
class ClickAnn(id: String, color: Int, val x: Float, val y: Float, val n: Int) : Ann(id, color)
