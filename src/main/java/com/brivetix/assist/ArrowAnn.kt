package com.brivetix.assist

/** An arrow from ([x1], [y1]) to its head at ([x2], [y2]). */
class ArrowAnn(id: String, color: Int, val x1: Float, val y1: Float, val x2: Float, val y2: Float) : Ann(id, color)
