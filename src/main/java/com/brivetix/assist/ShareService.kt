/*
 * Runs a foreground service that captures the screen through MediaProjection, streams it to a
 * technician over a WebRTC peer connection, and exchanges JSON messages with them over a signaling
 * socket. Control enters through the actions handled in onStartCommand. Media setup, signaling
 * handlers and peer negotiation all run on the "assist-rtc" handler thread, while the overlay,
 * toasts and foreground state are handled on the main thread. A generation counter ties each peer
 * connection to its offer, its answer and its ICE candidates, so messages for a replaced
 * connection are dropped. Every shutdown path goes through stopSharing, which runs only once and
 * disposes media before removing the overlay and the notification.
 */
package com.brivetix.assist

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Service de primer plano que mantiene la sesión: comparte la pantalla al técnico a través
 * de WebRTC y recibe sus marcas. La notificación persistente es obligatoria para la
 * captura de pantalla.
 */
class ShareService : Service() {

    // Subprocesos: principal y el propio de WebRTC/señalización.
    private val main = Handler(Looper.getMainLooper())
    /**
     * Bound to the worker looper in onCreate, so it exists before any start command posts work to
     * it.
     */
    private lateinit var rtc: Handler
    private lateinit var worker: HandlerThread

    // Estado.
    private var started = false
    /**
     * Set once by stopSharing and never reset. Setup, connect, reconnect callbacks and showOverlay
     * check it so that nothing restarts after shutdown begins. It is volatile because both the
     * main and rtc threads read it.
     */
    @Volatile private var stopping = false
    /**
     * Last visibility returned by the overlay. It is written on the main thread and read by
     * sendPip on the rtc thread.
     */
    @Volatile private var marksOn = false
    /**
     * Count of consecutive reconnect attempts used for the backoff in onSocketClosed. It is reset
     * to 0 when a "joined" message arrives.
     */
    private var wsRetry = 0

    // Señalización.
    private var signaling: Signaling? = null

    // Media.
    private var factory: PeerConnectionFactory? = null
    private var egl: EglBase? = null
    private var capturer: ScreenCapturerAndroid? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var pc: PeerConnection? = null
    /**
     * Incremented by each startPeer. Outgoing offers and ICE carry this value, and an incoming
     * answer or ICE message whose "gen" differs is ignored.
     */
    private var gen = 0
    /**
     * Remote candidates that arrive before the answer has been applied. They are flushed once
     * setRemoteDescription succeeds in onAnswer.
     */
    private val pendingIce = ArrayList<IceCandidate>()
    /**
     * Size the capturer is currently using and the size reported in "share" messages.
     * onConfigurationChanged compares against it to detect a real change.
     */
    private var capW = 0
    private var capH = 0
    /**
     * Last known technician presence. It gates the automatic rebuild after a FAILED connection.
     */
    private var techPresent = false

    private var overlay: OverlayController? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Started here so the rtc handler exists before the first onStartCommand posts setup to
        // it.
        worker = HandlerThread("assist-rtc").apply { start() }
        rtc = Handler(worker.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent carries nothing to start, so a service that has not started stops itself
        // and one that is already sharing keeps running.
        if (intent == null) {
            if (!started) stopSelf()
            return START_NOT_STICKY
        }
        when (intent.action) {
            ACTION_START -> {
                // Called before the duplicate check, so every start request, including a repeated
                // one, promptly puts the service in the foreground as startForegroundService
                // requires.
                goForeground()
                if (started) return START_NOT_STICKY
                started = true
                // The MediaProjection permission result passed in by start().
                val data: Intent? = IntentCompat.getParcelableExtra(
                    intent,
                    EXTRA_DATA,
                    Intent::class.java,
                )
                val session = Assist.session
                // Without projection data or a session there is nothing to stream. The service
                // stops without a stop message, because no socket exists yet.
                if (data == null || session == null) {
                    stopSharing(sendStop = false); return START_NOT_STICKY
                }
                Assist.update { it.copy(sharing = true, ended = false, error = null) }
                // The overlay is shown on the main thread, while capture and signaling are set up
                // on the rtc thread.
                main.post { showOverlay() }
                rtc.post { setup(data, session) }
            }
            ACTION_STOP -> stopSharing(sendStop = true, userStopped = true)
            ACTION_OVERLAY -> main.post { showOverlay() }
            else -> if (!started) stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Capture size depends on the current display, so a rotation can change it. The capturer work
     * is posted to rtc because that thread owns the capturer.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        rtc.post {
            val cap = capturer ?: return@post
            val (w, h) = captureSize()
            // For example, rotating from 576x1280 to 1280x576 changes both values, so the capture
            // format is switched and the technician receives the new size.
            if (w != capW || h != capH) {
                capW = w; capH = h
                cap.changeCaptureFormat(w, h, FPS)
                sendShare()               // avisa al técnico del nuevo tamaño
            }
        }
        // Mantiene el lienzo de marcas ajustado a la nueva pantalla.
        main.post { overlay?.marks?.refreshDisplay() }
    }

    override fun onDestroy() {
        // Tears down if nothing else has done so yet. quitSafely is queued after the teardown post
        // from stopSharing, so the media is released on the worker before its looper exits.
        if (!stopping) stopSharing(sendStop = true)
        rtc.post { worker.quitSafely() }
        super.onDestroy()
    }

    // ---------------------------------------------------------------------------------------- FG

    private fun goForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW)
        )

        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val imm = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), imm
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, ShareService::class.java).setAction(ACTION_STOP), imm
        )

        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text, techName()))
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(0, getString(R.string.notif_stop), stop)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()

        // API 29 and later require declaring the media projection foreground type. Earlier
        // versions pass 0.
        val type = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notif, type)
    }

    /**
     * Falls back to a generic string when the session or its name is missing or blank.
     */
    private fun techName(): String =
        Assist.session?.techName?.takeIf { it.isNotBlank() } ?: getString(R.string.your_technician)

    // ------------------------------------------------------------------------------------- Medios

    private fun setup(permissionData: Intent, session: Assist.Session) {
        // A stop may have arrived between posting setup and running it.
        if (stopping) return
        try {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(applicationContext)
                    .createInitializationOptions()
            )
            val eglBase = EglBase.create().also { egl = it }
            val f = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
                .createPeerConnectionFactory()
            factory = f

            // capW and capH are recorded before capture starts so that sendShare reports the size
            // the capturer actually uses.
            val (w, h) = captureSize()
            capW = w; capH = h
            val helper = SurfaceTextureHelper.create("assist-capture", eglBase.eglBaseContext)
            textureHelper = helper
            val source = f.createVideoSource(true)    // isScreencast = true
            videoSource = source

            // When the projection ends from outside this service, it is treated like a user stop:
            // the technician is told and a toast is shown.
            val cap = ScreenCapturerAndroid(permissionData, object : MediaProjection.Callback() {
                override fun onStop() { stopSharing(sendStop = true, userStopped = true) }
            })
            cap.initialize(helper, applicationContext, source.capturerObserver)
            cap.startCapture(w, h, FPS)
            capturer = cap

            videoTrack = f.createVideoTrack("screen", source)
            // Connected only after the track exists, because startPeer returns early without a
            // factory and a video track.
            connect(session)
        } catch (e: Exception) {
            Log.e("BrivetixAssist", "No se pudo iniciar la captura", e)
            Assist.update { it.copy(error = "capture") }
            stopSharing(sendStop = false)
        }
    }

    /**
     * Uses the real metrics of the default display. It scales so the longer side is at most
     * MAX_SIDE, never scales up, and clears the low bit of each side. Example: 1080x2400 gives a
     * scale of 0.5333, which yields 576x1280.
     */
    private fun captureSize(): Pair<Int, Int> {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        val disp = getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
        disp.getRealMetrics(metrics)
        val maxSide = max(metrics.widthPixels, metrics.heightPixels)
        val scale = (MAX_SIDE.toFloat() / maxSide).coerceAtMost(1f)
        val w = (metrics.widthPixels * scale).toInt() and 1.inv()   // par, mejor para el codec
        val h = (metrics.heightPixels * scale).toInt() and 1.inv()
        return w to h
    }

    // ---------------------------------------------------------------------------------- Sesión + WS

    private fun connect(session: Assist.Session) {
        if (stopping) return
        // Socket events are posted to rtc and dropped unless they come from the current Signaling
        // instance, so a closed socket that has been replaced by a reconnect cannot act on the
        // session.
        val sig = Signaling(
            code = session.code,
            token = session.token,
            onMessage = { s, m -> rtc.post { if (s === signaling) onMessage(m, session) } },
            onClose = { s, code -> rtc.post { if (s === signaling) onSocketClosed(code, session) } }
        )
        signaling = sig
        sig.connect()
    }

    private fun send(m: JSONObject) { signaling?.send(m) }

    /**
     * Tells the technician that sharing is on, with the capture size and a device label built from
     * Build fields.
     */
    private fun sendShare() {
        send(JSONObject()
            .put("t", "share")
            .put("sharing", true)
            .put("w", capW).put("h", capH)
            .put("surface", "mobile")
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"))
    }

    private fun sendPip() {
        // Indica al técnico si el lienzo de marcas se está mostrando en pantalla.
        send(JSONObject().put("t", "pip").put("open", marksOn).put("mode", "overlay"))
    }

    private fun setTechPresent(present: Boolean) {
        techPresent = present
        Assist.update { it.copy(techPresent = present) }
    }

    /**
     * Runs on rtc. The "t" field selects the handler, and unknown types are ignored.
     */
    private fun onMessage(m: JSONObject, session: Assist.Session) { when (m.optString("t")) {
        "joined" -> {
            // A successful join resets the reconnect backoff. It also reports presence, size and
            // overlay state, and starts a peer connection if the technician is already there.
            wsRetry = 0
            setTechPresent(m.optBoolean("techPresent"))
            sendShare()
            sendPip()
            if (techPresent) startPeer(session)
        }
        "peer" -> {
            // Only presence changes for the "tech" role matter. Arrival rebuilds the peer
            // connection, and departure hides the technician's pointer.
            if (m.optString("role") == "tech") {
                val present = m.optBoolean("present")
                setTechPresent(present)
                if (present) { sendShare(); sendPip(); startPeer(session) }
                else main.post { overlay?.marks?.hidePointer() }   // el técnico se fue
            }
        }
        "answer" -> onAnswer(m)
        "ice" -> onRemoteIce(m)
        "ann" -> main.post { overlay?.marks?.handle(m) }            // marca del técnico
        "caption" -> {
            // Subtítulo del técnico; se superpone sobre nuestra pantalla.
            val text = m.optString("text")
            // The text is captured before posting, so the main thread uses the value from this
            // message.
            main.post { overlay?.marks?.setCaption(text) }
        }
        "snapshot" -> main.post {                                  // el técnico tomó una captura
            // Informs the user that the technician took a snapshot.
            Toast.makeText(applicationContext, getString(R.string.snapshot_toast, techName()), Toast.LENGTH_LONG).show()
        }
        "ended" -> {
            // El técnico terminó la sesión: parar aquí también (estado, overlay, FG, stopSelf).
            Assist.update { it.copy(ended = true) }
            // No stop message is sent, because the technician ended the session.
            stopSharing(sendStop = false)
        }
        else -> {}
    } }

    /**
     * Codes 4001, 4003, 4004 and 4010 end sharing with a recorded error or ended state. Any other
     * close schedules a reconnect.
     */
    private fun onSocketClosed(code: Int, session: Assist.Session) {
        if (stopping) return
        setTechPresent(false)
        when (code) {
            4001 -> { Assist.update { it.copy(error = "replaced") }; stopSharing(sendStop = false) }
            4003 -> { Assist.update { it.copy(error = "auth") }; stopSharing(sendStop = false) }
            4004, 4010 -> { Assist.update { it.copy(ended = true) }; stopSharing(sendStop = false) }
            else -> {
                // The delay doubles from 800 ms with each retry: 800, 1600, 3200 and 6400 ms, then
                // 12800 ms capped to 10000 ms. wsRetry increments after use, and the shift stops
                // growing at 4.
                val delay = min(10_000L, 800L shl min(wsRetry++, 4))
                rtc.postDelayed({ if (!stopping) connect(session) }, delay)
            }
        }
    }

    // --------------------------------------------------------------------------------------- WebRTC

    private fun startPeer(session: Assist.Session) {
        // Returns quietly if media setup has not finished.
        val f = factory ?: return
        val track = videoTrack ?: return
        // The generation is bumped before the old connection is disposed, so its late callbacks
        // see a mismatch and are ignored.
        val myGen = ++gen
        pc?.dispose(); pc = null
        pendingIce.clear()

        // If the ICE server lookup fails, the connection proceeds with an empty server list.
        val servers = try { Api.iceServers(session.code, session.token) } catch (e: Exception) {
            Log.w("BrivetixAssist", "Sin servidores ICE", e); emptyList()
        }
        // stopping may have been set from another thread while Api.iceServers ran.
        if (myGen != gen || stopping) return

        val rtcConfig = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }

        val peer = f.createPeerConnection(rtcConfig, object : PcObserver() {
            override fun onIceCandidate(candidate: IceCandidate) {
                rtc.post {
                    if (myGen != gen) return@post
                    send(JSONObject().put("t", "ice").put("gen", myGen).put("candidate",
                        JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid)
                            .put("sdpMLineIndex", candidate.sdpMLineIndex)))
                }
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                if (newState == PeerConnection.PeerConnectionState.FAILED) {
                    // After a failure, the connection is rebuilt 1.5 s later, but only if it is
                    // still the current generation, the technician is present and no stop has
                    // begun.
                    rtc.postDelayed({ if (myGen == gen && techPresent && !stopping) startPeer(session) }, 1500)
                }
            }
        }) ?: return
        pc = peer

        // The screen track is added under the stream id "screen".
        peer.addTrack(track, listOf("screen"))

        // Tope de bitrate y mantener resolución.
        peer.senders.firstOrNull()?.let { sender ->
            val params = sender.parameters.apply {
                // For screen content, the encoder is told to keep resolution, and the first
                // encoding is capped at 2.5 Mbps.
                degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
                encodings.firstOrNull()?.maxBitrateBps = 2_500_000
            }
            sender.setParameters(params)
        }

        // The offer flow goes createOffer, then setLocalDescription, then the "offer" message.
        // Each callback hops back to rtc and rechecks the generation, so a replaced connection
        // never sends an offer.
        peer.createOffer(object : SdpAdapter() {
            override fun onCreateSuccess(desc: SessionDescription) {
                rtc.post {
                    if (myGen != gen) return@post
                    peer.setLocalDescription(object : SdpAdapter() {
                        override fun onSetSuccess() {
                            rtc.post {
                                if (myGen != gen) return@post
                                send(JSONObject().put("t", "offer").put("gen", myGen)
                                    .put("sdp", JSONObject().put("type", "offer").put("sdp", desc.description)))
                            }
                        }
                    }, desc)
                }
            }
        }, MediaConstraints())
    }

    /**
     * A missing "gen" reads as -1, which never matches because gen is at least 1 once a connection
     * exists.
     */
    private fun onAnswer(m: JSONObject) {
        val peer = pc ?: return
        if (m.optInt("gen", -1) != gen) return
        val sdp = m.optJSONObject("sdp")?.optString("sdp") ?: return
        if (sdp.isBlank()) return
        peer.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                rtc.post {
                    // Skips the flush if this connection was replaced while the description was
                    // being applied.
                    if (peer !== pc) return@post
                    pendingIce.forEach { peer.addIceCandidate(it) }
                    pendingIce.clear()
                }
            }
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    /**
     * Stale-generation or empty candidates are dropped. A missing sdpMid defaults to "0" and a
     * missing index defaults to 0.
     */
    private fun onRemoteIce(m: JSONObject) {
        if (m.optInt("gen", -1) != gen) return
        val c = m.optJSONObject("candidate") ?: return
        val cand = c.optString("candidate"); if (cand.isBlank()) return
        val ice = IceCandidate(c.optString("sdpMid", "0"), c.optInt("sdpMLineIndex", 0), cand)
        val peer = pc ?: return
        // Candidates are buffered until the answer is applied, because adding one before the
        // remote description is set would be premature.
        if (peer.remoteDescription == null) pendingIce.add(ice) else peer.addIceCandidate(ice)
    }

    // -------------------------------------------------------------------------------------- Overlay

    private fun showOverlay() {
        // Checking stopping prevents a late ACTION_OVERLAY from recreating the overlay after
        // teardown.
        if (stopping) return
        // The controller is created once and reused by later overlay refresh requests. Its stop
        // button goes through the same user-stop path as the notification.
        val ov = overlay ?: OverlayController(
            service = this,
            onStop = { stopSharing(sendStop = true, userStopped = true) },
        ).also { overlay = it }
        // show reports whether the marks layer is visible. State and the technician are updated
        // only when that value changes.
        val on = ov.show()
        if (on != marksOn) {
            marksOn = on
            Assist.update { it.copy(marksOn = on) }
            rtc.post { sendPip() }
        }
    }

    // ------------------------------------------------------------------------------------ Apagado

    private fun stopSharing(sendStop: Boolean, userStopped: Boolean = false) {
        // Guarantees that teardown runs only once, however many paths request it.
        if (stopping) return
        stopping = true
        rtc.post {
            // A best-effort notice to the technician, sent before the socket is closed.
            if (sendStop) runCatching { send(JSONObject().put("t", "share").put("sharing", false)) }
            signaling?.close(); signaling = null
            // Teardown order: connection, capturer, track, source, texture helper, factory, and the
            // EGL context last, since the earlier objects use it. Each step is wrapped so one
            // failure does not skip the rest.
            runCatching { pc?.dispose() }; pc = null
            runCatching { capturer?.stopCapture() }
            runCatching { capturer?.dispose() }; capturer = null
            runCatching { videoTrack?.dispose() }; videoTrack = null
            runCatching { videoSource?.dispose() }; videoSource = null
            runCatching { textureHelper?.dispose() }; textureHelper = null
            runCatching { factory?.dispose() }; factory = null
            runCatching { egl?.release() }; egl = null

            // UI state, the overlay and the foreground notification are cleared on the main thread
            // only after the media has been released.
            main.post {
                overlay?.hide(); overlay = null
                Assist.update { it.copy(sharing = false, techPresent = false, marksOn = false) }
                if (userStopped) Toast.makeText(applicationContext, R.string.stopped_toast, Toast.LENGTH_SHORT).show()
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /**
     * Entry points that deliver the actions handled by onStartCommand.
     */
    companion object {
        private const val CHANNEL = "sharing"
        private const val NOTIFICATION_ID = 42
        private const val FPS = 15
        private const val MAX_SIDE = 1280

        private const val ACTION_START = "com.brivetix.assist.START"
        private const val ACTION_STOP = "com.brivetix.assist.STOP"
        private const val ACTION_OVERLAY = "com.brivetix.assist.OVERLAY"
        private const val EXTRA_DATA = "projectionData"

        /**
         * Uses startForegroundService because this start carries the projection data, and the
         * service must then call startForeground.
         */
        fun start(ctx: Context, data: Intent) {
            val i = Intent(ctx, ShareService::class.java)
                .setAction(ACTION_START).putExtra(EXTRA_DATA, data)
            ContextCompat.startForegroundService(ctx, i)
        }
        /**
         * Uses a plain startService, which delivers ACTION_STOP to the running service.
         */
        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, ShareService::class.java).setAction(ACTION_STOP))
        }
        fun refreshOverlay(ctx: Context) {
            ctx.startService(Intent(ctx, ShareService::class.java).setAction(ACTION_OVERLAY))
        }
    }
}
