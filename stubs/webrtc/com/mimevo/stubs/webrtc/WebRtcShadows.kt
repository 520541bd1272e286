// Stand-in for WebRTC's native layer (jingle_peerconnection_so, built for Android devices), which doesn't
// load on this JVM host: Robolectric shadows of the org.webrtc natives that the voice room reaches, with
// org.webrtc instrumented so the natives left unshadowed do nothing. Offers and answers carry one audio
// m-line per added track, a local description brings one host candidate on 127.0.0.1, and a connection
// reports CONNECTED once it holds both descriptions and a remote candidate. No audio moves.
package com.mimevo.stubs.webrtc

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.webrtc.AddIceObserver
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.NativeLibraryLoader
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SSLCertificateVerifier
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory

/** Handles of native objects: fresh, never 0 (the Java side takes 0 for a failed creation). */
private val handles = AtomicLong()

private fun newHandle() = handles.incrementAndGet()

@Implements(className = "org.webrtc.NativeLibrary", isInAndroidSdk = false)
class ShadowNativeLibrary {
    companion object {
        @Volatile
        private var loaded = false

        /** Loads nothing: the shadows below are the native layer. */
        @JvmStatic
        @Implementation
        fun initialize(loader: NativeLibraryLoader, libName: String) {
            // Ignores the loader and the library name, whereas WebRTC's own initialize passes the
            // name to the loader to load the native library.
            loaded = true
        }

        @JvmStatic
        @Implementation
        fun isLoaded(): Boolean = loaded
    }
}

@Implements(PeerConnectionFactory::class, isInAndroidSdk = false)
class ShadowPeerConnectionFactory {
    companion object {
        @JvmStatic
        @Implementation
        fun nativeCreatePeerConnectionFactory(
            context: Context?,
            options: PeerConnectionFactory.Options?,
            nativeAudioDeviceModule: Long,
            audioEncoderFactory: Long,
            audioDecoderFactory: Long,
            encoderFactory: VideoEncoderFactory?,
            decoderFactory: VideoDecoderFactory?,
            nativeAudioProcessor: Long,
            nativeFecControllerFactory: Long,
            nativeNetworkControllerFactory: Long,
            nativeNetworkStatePredictorFactory: Long,
            neteqFactory: Long
        ): PeerConnectionFactory = ReflectionHelpers.callConstructor(
            PeerConnectionFactory::class.java,
            ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, newHandle())
        )

        @JvmStatic
        @Implementation
        fun nativeCreateAudioSource(factory: Long, constraints: MediaConstraints?): Long = newHandle()

        @JvmStatic
        @Implementation
        fun nativeCreateAudioTrack(factory: Long, id: String, nativeSource: Long): Long = newHandle()

        /** Ties the new connection to the observer that its observer handle was made for. */
        @JvmStatic
        @Implementation
        fun nativeCreatePeerConnection(
            factory: Long,
            rtcConfig: PeerConnection.RTCConfiguration?,
            constraints: MediaConstraints?,
            nativeObserver: Long,
            sslCertificateVerifier: SSLCertificateVerifier?
        ): Long {
            val observer = ShadowPeerConnection.observers.remove(nativeObserver) ?: return 0
            return newHandle().also { ShadowPeerConnection.connectionObservers[it] = observer }
        }
    }
}

@Implements(PeerConnection::class, isInAndroidSdk = false)
class ShadowPeerConnection {
    @RealObject
    private lateinit var real: PeerConnection

    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var remoteCandidates = 0
    private var connected = false
    private var tracks = 0

    private val observer: PeerConnection.Observer
        get() = connectionObservers.getValue(ReflectionHelpers.getField(real, "nativePeerConnection"))

    @Implementation
    fun nativeCreateOffer(observer: SdpObserver, constraints: MediaConstraints?) {
        // Calls onCreateSuccess at once, on the calling thread, and ignores the constraints,
        // whereas WebRTC builds the description asynchronously and reports it on its signaling
        // thread.
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))
    }

    @Implementation
    fun nativeCreateAnswer(observer: SdpObserver, constraints: MediaConstraints?) {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
    }

    @Implementation
    fun nativeSetLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        // Never parses the description and never fails: any SDP is stored and followed by
        // onSetSuccess, while WebRTC rejects malformed SDP through onSetFailure.
        local = sdp
        observer.onSetSuccess()
        this.observer.onIceCandidate(
            IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host")
        )
        reportConnected()
    }

    @Implementation
    fun nativeSetRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        remote = sdp
        observer.onSetSuccess()
        reportConnected()
    }

    @Implementation
    fun nativeAddIceCandidateWithObserver(
        sdpMid: String?,
        sdpMLineIndex: Int,
        iceCandidateSdp: String,
        observer: AddIceObserver
    ) {
        // Every candidate string is counted and accepted without parsing, unlike WebRTC, which
        // reports a candidate it cannot parse through onAddFailure.
        remoteCandidates++
        observer.onAddSuccess()
        reportConnected()
    }

    @Implementation
    fun nativeAddTrack(track: Long, streamIds: List<String>): RtpSender {
        tracks++
        return RtpSender(newHandle())
    }

    /** One audio m-line for each added track. */
    private fun sdp(): String = buildString {
        append("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        repeat(tracks) { mid ->
            append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:$mid\r\n")
            append("a=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n")
        }
    }

    /** CONNECTED, once, when the last of both descriptions and a remote candidate arrives. */
    private fun reportConnected() {
        if (connected || local == null || remote == null || remoteCandidates == 0) return
        connected = true
        observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED)
    }

    companion object {
        /** Observers by the handle made for them, until a connection takes them. */
        val observers = ConcurrentHashMap<Long, PeerConnection.Observer>()

        /** Each connection's observer, by the connection's handle. */
        val connectionObservers = ConcurrentHashMap<Long, PeerConnection.Observer>()

        @JvmStatic
        @Implementation
        fun nativeCreatePeerConnectionObserver(observer: PeerConnection.Observer): Long =
            newHandle().also { observers[it] = observer }
    }
}

@Implements(RtpSender::class, isInAndroidSdk = false)
class ShadowRtpSender {
    companion object {
        /** The room adds audio tracks only. */
        @JvmStatic
        @Implementation
        fun nativeGetMediaType(nativeRtpSender: Long): String = "audio"
    }
}
