/*
 * STAND-IN for the org.webrtc library (Android's WebRTC), which ships only Android native code that
 * can't load on this JVM. It holds just the classes and members that the app calls and does no media:
 * the capturer keeps whether it runs, the factory makes sources, tracks and peer connections, and a
 * peer connection builds its offer from its tracks and senders, reports host candidates once its local
 * description is set, keeps the remote description, and reports its state.
 */
package org.webrtc

import android.content.Intent
import android.media.projection.MediaProjection
import java.net.Inet4Address
import java.net.NetworkInterface

class MediaConstraints

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)
    fun onSetSuccess()
}

class EglBase private constructor() {
    class Context

    val eglBaseContext = Context()

    fun release() {}

    companion object {
        fun create() = EglBase()
    }
}

class DefaultVideoEncoderFactory(context: EglBase.Context, enableIntelVp8: Boolean, enableH264HighProfile: Boolean)

class DefaultVideoDecoderFactory(context: EglBase.Context)

class SurfaceTextureHelper private constructor(private val name: String) {
    fun dispose() {}

    companion object {
        fun create(name: String, context: EglBase.Context) = SurfaceTextureHelper(name)
    }
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
}

class VideoSource(private val isScreencast: Boolean) {
    val capturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}
        override fun onCapturerStopped() {}
    }

    fun dispose() {}
}

class VideoTrack(private val id: String, private val source: VideoSource) {
    fun id() = id
    fun dispose() {}
}

/** Captures nothing; the system's end of the projection is [systemStop], which calls its callback. */
class ScreenCapturerAndroid(private val permissionData: Intent, private val callback: MediaProjection.Callback) {
    private var observer: CapturerObserver? = null

    fun initialize(helper: SurfaceTextureHelper, context: android.content.Context, observer: CapturerObserver) {
        this.observer = observer
    }

    /**
     * Only records the capturer and reports a start. The library's version also sets up a
     * MediaProjection and a virtual display, and here no frames follow.
     */
    fun startCapture(width: Int, height: Int, fps: Int) {
        synchronized(live) { live.add(this) }
        observer?.onCapturerStarted(true)
    }

    fun changeCaptureFormat(width: Int, height: Int, fps: Int) {}

    fun stopCapture() {
        if (synchronized(live) { live.remove(this) }) observer?.onCapturerStopped()
    }

    fun dispose() { stopCapture() }

    companion object {
        private val live = mutableListOf<ScreenCapturerAndroid>()

        /** The system ends every running projection, as the status bar's stop would. */
        fun systemStop() = synchronized(live) { live.toList() }.forEach { it.callback.onStop() }
    }
}

class RtpParameters(@JvmField val encodings: List<Encoding>) {
    @JvmField var degradationPreference: DegradationPreference? = null

    enum class DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    class Encoding {
        @JvmField var maxBitrateBps: Int? = null
    }
}

class RtpSender(val track: VideoTrack, val streamIds: List<String>) {
    private var params = RtpParameters(listOf(RtpParameters.Encoding()))

    /**
     * Returns the same object each time, so edits to it apply without setParameters; the library's
     * getter returns a fresh copy.
     */
    val parameters: RtpParameters get() = params

    fun setParameters(parameters: RtpParameters): Boolean {
        params = parameters
        return true
    }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(context: android.content.Context) = Builder()
        }
    }

    class Builder {
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    private var disposed = false

    fun createVideoSource(isScreencast: Boolean) = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id, source)

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(config, observer)

    fun dispose() { disposed = true }

    companion object {
        /**
         * Does nothing here; the library's initialize loads its native code.
         */
        fun initialize(options: InitializationOptions) {}

        fun builder() = Builder()
    }
}

class PeerConnection(private val config: RTCConfiguration, private val observer: Observer) {
    class IceServer(val urls: List<String>, val username: String, val password: String) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.PLAN_B
    }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onConnectionChange(newState: PeerConnectionState)
    }

    private val sendersList = mutableListOf<RtpSender>()
    private var state = PeerConnectionState.NEW
    var remoteDescription: SessionDescription? = null
        private set

    val senders: List<RtpSender> get() = sendersList.toList()

    fun addTrack(track: VideoTrack, streamIds: List<String>) = RtpSender(track, streamIds).also { sendersList.add(it) }

    /** An offer with one sending video section for each sender, its bitrate cap as b=AS. */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        // Calls back at once on this thread with an offer that has no ICE credentials or
        // fingerprint, where the library answers asynchronously with a full offer.
        val sdp = StringBuilder("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        sdp.append("a=group:BUNDLE ${sendersList.indices.joinToString(" ")}\r\n")
        sendersList.forEachIndexed { mid, s ->
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:$mid\r\na=sendonly\r\n")
            s.parameters.encodings.firstOrNull()?.maxBitrateBps?.let { sdp.append("b=AS:${it / 1000}\r\n") }
            sdp.append("a=msid:${s.streamIds.joinToString(" ")} ${s.track.id()}\r\na=rtpmap:96 VP8/90000\r\n")
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp.toString()))
    }

    /** Sets the offer, then reports a host candidate for each IPv4 address of this machine. */
    fun setLocalDescription(observer: SdpObserver, desc: SessionDescription) {
        observer.onSetSuccess()
        if (sendersList.isEmpty()) return
        // Gives only host IPv4 candidates, all at once, and never uses the configured ICE servers,
        // unlike the library's asynchronous gathering.
        NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp }
            .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>()
            .forEachIndexed { i, addr ->
                this.observer.onIceCandidate(
                    IceCandidate("0", 0, "candidate:${i + 1} 1 udp ${2122260223 - i} ${addr.hostAddress} 9 typ host"),
                )
            }
    }

    fun setRemoteDescription(observer: SdpObserver, desc: SessionDescription) {
        remoteDescription = desc
        // Always succeeds and reports CONNECTING at once, where the library checks the description
        // and changes state only as ICE and DTLS progress.
        observer.onSetSuccess()
        report(PeerConnectionState.CONNECTING)
    }

    /**
     * With the remote description set, a candidate whose address is an IP literal
     * connects; one that isn't fails the connection unless it is already connected.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remoteDescription == null || state == PeerConnectionState.CONNECTED) return true
        val address = candidate.sdp.split(' ').getOrNull(4).orEmpty()
        val ip = address.matches(Regex("""\d{1,3}(\.\d{1,3}){3}""")) || address.contains(':')
        // One candidate decides the state with no connectivity check, and the method returns true
        // even when the state turns to FAILED.
        report(if (ip) PeerConnectionState.CONNECTED else PeerConnectionState.FAILED)
        return true
    }

    fun dispose() {
        report(PeerConnectionState.CLOSED)
    }

    private fun report(newState: PeerConnectionState) {
        if (state == newState || state == PeerConnectionState.CLOSED) return
        state = newState
        observer.onConnectionChange(newState)
    }
}
