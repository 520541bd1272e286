/*
 * Joins a voice channel as one peer in a mesh of WebRTC audio connections, with a backend HTTP API
 * handling presence and signaling. initialize builds the factory and one local audio track, then
 * sends a "join" action. It then runs three loops: a heartbeat every 3 s, a signaling poll every
 * 1.5 s that routes offers, answers and ICE candidates to per-peer connections, and a room poll
 * every 3 s that drops departed peers, offers to peers whose id sorts higher and rebuilds the
 * participant list. Each remote peer id maps to at most one PeerConnection, and per-peer ICE
 * results are merged into the participants flow. leave stops the loops, sends "leave" and disposes
 * connections before the track, source and factory.
 */
package com.mimevo.app.webrtc

import android.content.Context
import android.util.Log
import com.mimevo.app.data.api.ApiClient
import com.mimevo.app.data.api.ApiService
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import org.webrtc.AddIceObserver
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * channelId selects the room for every action and peer lookup, and displayName is sent with each
 * join, heartbeat and leave action.
 */
class VoiceWebRtcManager(
    private val context: Context,
    val channelId: Int,
    private val displayName: String
) {
    /**
     * The SupervisorJob keeps a failing child, such as one signaling handler, from cancelling the
     * loops that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * A new random id for each manager instance. Ids are compared as strings to pick which side
     * offers. For local "native_3…" and remote "native_a…", only the local side offers, because
     * "native_a…" > "native_3…" holds there and fails on the other side.
     */
    val peerId = "native_${UUID.randomUUID()}"

    /**
     * Rebuilt from the room list on each poll, with isConnected refreshed whenever a connection's
     * ICE state changes.
     */
    private val _participants = MutableStateFlow<List<VoiceParticipant>>(emptyList())
    val participants: StateFlow<List<VoiceParticipant>> = _participants.asStateFlow()

    /**
     * Holds a human-readable status: "Connecting...", "In channel" once registration succeeds, or
     * "Error: …" when initialize throws.
     */
    private val _connectionState = MutableStateFlow("Connecting...")
    val connectionState: StateFlow<String> = _connectionState.asStateFlow()

    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * Keyed by remote peer id, so offers, answers, ICE candidates and observer callbacks for a
     * peer all reach the same connection.
     */
    private val peerConnections = mutableMapOf<String, PeerConnection>()
    private var localAudioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var isMuted = false
    private var heartbeatJob: Job? = null
    private var signalingPollJob: Job? = null
    /**
     * A child of the initialize coroutine, so cancelling it stops only the room poll.
     */
    private var connectJob: Job? = null

    /**
     * createService is called on every access, so each request uses whatever instance that call
     * returns.
     */
    private val api: ApiService
        get() = ApiClient.createService()

    /**
     * Each step runs in order inside one coroutine. If any step throws, including the "join"
     * request, the state becomes an error and none of the loops start.
     */
    fun initialize() {
        scope.launch {
            try {
                // Initialize PeerConnection factory
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                        .createInitializationOptions()
                )
                val audioDeviceModule = JavaAudioDeviceModule.builder(context).createAudioDeviceModule()

                peerConnectionFactory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(audioDeviceModule)
                    .createPeerConnectionFactory()

                // Create audio track
                val constraints = MediaConstraints().apply {
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                }
                // The factory was assigned just above on this coroutine, so the non-null
                // assertions hold here.
                audioSource = peerConnectionFactory!!.createAudioSource(constraints)
                localAudioTrack = peerConnectionFactory!!.createAudioTrack("audio0", audioSource!!)
                // The track starts enabled, which matches isMuted starting false.
                localAudioTrack?.setEnabled(true)

                // Register with backend
                api.voiceRoomAction(channelId, peerId, displayName, "join", "android")
                // Both loops start only after the join request returned without throwing.
                startHeartbeat()
                startSignalingPoll()
                _connectionState.value = "In channel"

                // Discover existing peers and establish connections
                connectJob = launch { pollAndConnect() }
            } catch (e: Exception) {
                Log.e("VoiceWebRtc", "Init failed", e)
                _connectionState.value = "Error: ${e.message}"
            }
        }
    }

    /**
     * Cancels any previous heartbeat so repeated calls leave one loop. The first heartbeat goes
     * out 3000 ms after start.
     */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive) {
                delay(3000)
                // Failures are swallowed so that one failed request does not end the loop.
                try {
                    api.voiceRoomAction(channelId, peerId, displayName, "heartbeat", "android")
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * lastId is local to this call and captured by the loop, so each restart begins again from 0.
     */
    private fun startSignalingPoll() {
        signalingPollJob?.cancel()
        var lastId = 0
        signalingPollJob = scope.launch {
            while (isActive) {
                delay(1500)
                try {
                    // lastId is sent as the cursor. Taking the max keeps it from moving back when
                    // ids arrive out of order: ids 7, 5, 9 leave it at 9.
                    val resp = api.getSignalingMessages(peerId, lastId)
                    resp.body()?.messages?.forEach { msg ->
                        lastId = maxOf(lastId, msg.id)
                        handleSignalingMessage(msg)
                    }
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Each message gets its own coroutine, so an offer waiting on WebRTC callbacks does not hold
     * up the poll loop. Unknown types are ignored.
     */
    private fun handleSignalingMessage(msg: ApiService.SignalingMessage) {
        scope.launch {
            when (msg.type) {
                "offer" -> handleOffer(msg.fromPeerId, msg.payload)
                "answer" -> handleAnswer(msg.fromPeerId, msg.payload)
                "ice" -> handleIce(msg.fromPeerId, msg.payload)
            }
        }
    }

    /**
     * Chains set remote offer → create answer → set local answer → send answer. Every failure path
     * resumes the coroutine so it never hangs, while callbacks that cannot fire at a given step
     * are left empty. The method returns early only when there is no factory yet.
     */
    private suspend fun handleOffer(fromPeerId: String, sdpPayload: String) {
        val pc = getOrCreatePeerConnection(fromPeerId) ?: return
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdpPayload)
        // Each outcome path resumes exactly once, since a second resume of a suspendCoroutine
        // continuation throws IllegalStateException.
        suspendCoroutine<Unit> { cont ->
            pc.setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() {
                    pc.createAnswer(object : SdpObserver {
                        override fun onCreateSuccess(description: SessionDescription?) {
                            description?.let {
                                pc.setLocalDescription(object : SdpObserver {
                                    override fun onSetSuccess() {
                                        scope.launch {
                                            try {
                                                api.sendSignalingMessage(
                                                    ApiService.SignalingSendRequest(
                                                        peerId, fromPeerId, "answer", it.description
                                                    )
                                                )
                                            } catch (e: Exception) {
                                                Log.e("VoiceWebRtc", "Send answer failed", e)
                                            }
                                            // Resume only after the answer has been sent or has
                                            // failed, so the caller sees the whole exchange finished.
                                            cont.resume(Unit)
                                        }
                                    }
                                    override fun onCreateSuccess(description: SessionDescription?) {}
                                    override fun onCreateFailure(error: String?) { cont.resume(Unit) }
                                    override fun onSetFailure(error: String?) { cont.resume(Unit) }
                                }, it)
                            } ?: cont.resume(Unit)
                        }
                        override fun onCreateFailure(error: String?) { cont.resume(Unit) }
                        override fun onSetSuccess() {}
                        override fun onSetFailure(error: String?) { cont.resume(Unit) }
                    }, MediaConstraints())
                }
                override fun onSetFailure(error: String?) { cont.resume(Unit) }
                override fun onCreateSuccess(description: SessionDescription?) {}
                override fun onCreateFailure(error: String?) { cont.resume(Unit) }
            }, offer)
        }
    }

    /**
     * Only a connection this side created, normally when it sent an offer, can take an answer.
     * Answers from unknown peers are dropped.
     */
    private suspend fun handleAnswer(fromPeerId: String, sdpPayload: String) {
        val pc = peerConnections[fromPeerId] ?: return
        val answer = SessionDescription(SessionDescription.Type.ANSWER, sdpPayload)
        suspendCoroutine<Unit> { cont ->
            pc.setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() { cont.resume(Unit) }
                override fun onCreateSuccess(description: SessionDescription?) {}
                override fun onCreateFailure(error: String?) { cont.resume(Unit) }
                override fun onSetFailure(error: String?) { cont.resume(Unit) }
            }, answer)
        }
    }

    /**
     * Reads the same JSON keys that onIceCandidate writes. Candidates for a peer with no
     * connection yet are dropped, not queued.
     */
    private suspend fun handleIce(fromPeerId: String, candidatePayload: String) {
        try {
            val json = JSONObject(candidatePayload)
            val sdp = json.optString("candidate", "")
            val sdpMid = json.optString("sdpMid", "")
            // When the key is absent, the index defaults to 0 and sdpMid defaults to an empty
            // string.
            val sdpMLineIndex = json.optInt("sdpMLineIndex", 0)
            // An empty or missing candidate string is skipped.
            if (sdp.isNotEmpty()) {
                val ice = IceCandidate(sdpMid, sdpMLineIndex, sdp)
                peerConnections[fromPeerId]?.addIceCandidate(ice, object : AddIceObserver {
                    override fun onAddSuccess() { Log.d("VoiceWebRtc", "ICE added") }
                    override fun onAddFailure(error: String?) { Log.e("VoiceWebRtc", "ICE add failed: $error") }
                })
            }
        } catch (e: Exception) {
            // Malformed JSON is logged, and the poll loop is not affected.
            Log.e("VoiceWebRtc", "Parse ICE failed", e)
        }
    }

    /**
     * An existing connection is returned unchanged. Only a missing factory makes this return null.
     */
    private fun getOrCreatePeerConnection(remotePeerId: String): PeerConnection? {
        if (peerConnections.containsKey(remotePeerId)) return peerConnections[remotePeerId]

        // The empty server list configures no STUN or TURN servers. Unified Plan is the semantics
        // under which addTrack with stream ids is used.
        val rtcConfig = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }

        val observer = createObserver(remotePeerId)
        val pc = peerConnectionFactory?.createPeerConnection(rtcConfig, observer) ?: return null

        // The local track is added before the connection is stored, so every offer and answer
        // carries outgoing audio. Because all connections share this one track, muting applies to
        // every peer.
        localAudioTrack?.let { track ->
            pc.addTrack(track, listOf("stream0"))
        }

        peerConnections[remotePeerId] = pc
        return pc
    }

    private fun createObserver(remotePeerId: String) = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
            // Only CONNECTED or COMPLETED count as connected, so CHECKING, DISCONNECTED, FAILED
            // and CLOSED all mark the peer as not connected.
            val connected = state == PeerConnection.IceConnectionState.CONNECTED ||
                    state == PeerConnection.IceConnectionState.COMPLETED
            // WebRTC calls this on its own thread; the states and the list change on the main
            // thread, as pollAndConnect changes them.
            scope.launch {
                connectionStates[remotePeerId] = connected
                updateParticipantsList()
            }
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
        // Each locally gathered candidate is sent to that one peer as an "ice" message.
        override fun onIceCandidate(candidate: IceCandidate?) {
            candidate?.let {
                scope.launch {
                    try {
                        val payload = JSONObject().apply {
                            put("candidate", it.sdp)
                            put("sdpMid", it.sdpMid)
                            put("sdpMLineIndex", it.sdpMLineIndex)
                        }
                        api.sendSignalingMessage(
                            ApiService.SignalingSendRequest(
                                peerId, remotePeerId, "ice", payload.toString()
                            )
                        )
                    } catch (e: Exception) {
                        Log.e("VoiceWebRtc", "Send ICE failed", e)
                    }
                }
            }
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        // Whichever of these two callbacks fires, incoming remote audio is enabled when it
        // arrives.
        override fun onAddStream(stream: MediaStream?) {
            stream?.audioTracks?.firstOrNull()?.setEnabled(true)
        }
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(dataChannel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
            (receiver?.track() as? AudioTrack)?.setEnabled(true)
        }
    }

    /**
     * Keyed by remote peer id. Entries are written from ICE callbacks and removed when a peer
     * leaves the room.
     */
    private val connectionStates = mutableMapOf<String, Boolean>()

    /**
     * Updates only the flags of entries already in the list and never adds peers. A peer whose ICE
     * connects before the next room poll shows up with the right flag once that poll rebuilds the
     * list.
     */
    private fun updateParticipantsList() {
        _participants.value = _participants.value.map { p ->
            p.copy(isConnected = connectionStates[p.peerId] ?: false)
        }
    }

    /**
     * Runs until connectJob is cancelled. The first poll happens 3000 ms after start, and any
     * exception skips only that round.
     */
    private suspend fun pollAndConnect() {
        while (coroutineContext.isActive) {
            delay(3000)
            try {
                val resp = api.getVoiceRoomPeers(channelId)
                // This peer's own id is removed. A null body counts as an empty room.
                val peers = resp.body()?.peers?.filter { it.peerId != peerId } ?: emptyList()
                val existing = _participants.value.associateBy { it.peerId }

                val newPeers = peers.filter { it.peerId !in existing }

                // Connections to peers that have left the room are closed and freed.
                if (resp.isSuccessful) (peerConnections.keys - peers.map { it.peerId }.toSet()).forEach {
                    peerConnections.remove(it)?.dispose()
                    connectionStates.remove(it)
                }

                // Connect to peers without a connection yet
                peers.forEach { peer ->
                    if (!peerConnections.containsKey(peer.peerId) && peer.peerId > peerId) {
                        // Use lexical ordering to decide who initiates
                        val pc = getOrCreatePeerConnection(peer.peerId) ?: return@forEach
                        // The connection is already stored, so later polls do not offer to this
                        // peer again while it stays in the room.
                        createOffer(pc, peer.peerId)
                    }
                }

                // Update list
                _participants.value = peers.map { p ->
                    VoiceParticipant(
                        peerId = p.peerId,
                        displayName = p.displayName,
                        isConnected = connectionStates[p.peerId] ?: false
                    )
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Steps run create offer → set local description → send offer. Failures at any step are not
     * reported to the caller.
     */
    private fun createOffer(pc: PeerConnection, toPeerId: String) {
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp?.let {
                    pc.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            scope.launch {
                                try {
                                    api.sendSignalingMessage(
                                        ApiService.SignalingSendRequest(
                                            peerId, toPeerId, "offer", it.description
                                        )
                                    )
                                } catch (e: Exception) {
                                    Log.e("VoiceWebRtc", "Send offer failed", e)
                                }
                            }
                        }
                        override fun onCreateSuccess(description: SessionDescription?) {}
                        override fun onCreateFailure(error: String?) {}
                        override fun onSetFailure(error: String?) {}
                    }, it)
                }
            }
            override fun onCreateFailure(error: String?) {}
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }, MediaConstraints())
    }

    /**
     * The flow lets the UI observe mute changes, while the plain isMuted field answers synchronous
     * reads.
     */
    private val _isMuted = MutableStateFlow(false)
    val isMutedState: StateFlow<Boolean> = _isMuted.asStateFlow()

    /**
     * Disabling the shared track silences this peer on every connection without removing the track
     * from them.
     */
    fun setMuted(muted: Boolean) {
        isMuted = muted
        _isMuted.value = muted
        localAudioTrack?.setEnabled(!muted)
    }

    /**
     * Returns the new state: after one call on a fresh manager it returns true and the track is
     * disabled.
     */
    fun toggleMute(): Boolean {
        isMuted = !isMuted
        _isMuted.value = isMuted
        localAudioTrack?.setEnabled(!isMuted)
        return isMuted
    }

    fun isMuted(): Boolean = isMuted

    /**
     * The loops are cancelled first. The leave request runs in its own coroutine on the scope, so
     * teardown below does not wait for it.
     */
    fun leave() {
        heartbeatJob?.cancel()
        signalingPollJob?.cancel()
        connectJob?.cancel()
        scope.launch {
            try {
                api.voiceRoomAction(channelId, peerId, displayName, "leave", "android")
            } catch (_: Exception) {}
        }
        // Connections are closed and freed before the track, source and factory are disposed,
        // since they use objects the factory created.
        peerConnections.values.forEach { it.dispose() }
        // Clearing the map leaves no disposed connection reachable through it.
        peerConnections.clear()
        // The track is disabled before disposal, so it sends no audio while being torn down.
        localAudioTrack?.setEnabled(false)
        localAudioTrack?.dispose()
        audioSource?.dispose()
        peerConnectionFactory?.dispose()
    }
}
