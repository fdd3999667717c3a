/*
 * Holds process-wide state shared by components. The current Session sits in a volatile field, so
 * a write on one thread is seen by others. The Live flags sit in a MutableStateFlow that
 * collectors observe and that update changes atomically.
 */
package com.brivetix.assist

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Cross-component live state (process-local). */
object Assist {
    data class Session(val code: String, val token: String, val name: String, val techName: String)

    @Volatile
    var session: Session? = null

    data class Live(
        val sharing: Boolean = false,
        /** True while a technician is present on the call. */
        val techPresent: Boolean = false,
        /** True while tech annotations are being drawn over the screen. */
        val marksOn: Boolean = false,
        /** True once the session has ended. */
        val ended: Boolean = false,
        val error: String? = null,
    )

    val live = MutableStateFlow(Live())

    /** Atomically replaces [live] with the result of [block]. */
    inline fun update(block: (Live) -> Live) {
        /**
         * update retries block until its compare-and-set succeeds, so block may run more than
         * once.
         */
        live.update(block)
    }
}
