/*
 * Only the candidate and connection-state callbacks get empty bodies here; whatever else the
 * Observer interface requires is left to subclasses.
 */
package com.brivetix.assist

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

/** [PeerConnection.Observer] with empty members, so a subclass overrides only what it needs. */
abstract class PcObserver : PeerConnection.Observer {
    override fun onIceCandidate(candidate: IceCandidate) {}
    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {}
}
