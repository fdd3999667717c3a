/*
 * Only the two success callbacks get empty bodies; subclasses still supply the failure callbacks.
 */
package com.brivetix.assist

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** [SdpObserver] with empty members, so a subclass overrides only what it needs. */
abstract class SdpAdapter : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {}
    override fun onSetSuccess() {}
}
