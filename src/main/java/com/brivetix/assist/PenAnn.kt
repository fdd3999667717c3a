package com.brivetix.assist

/** A freehand stroke through [pts] (x, y pairs) that goes away [ttl] ms after [t0]. */
class PenAnn(id: String, color: Int, val pts: FloatArray, val ttl: Long) : Ann(id, color)
