package com.mimevo.app.webrtc

/** A peer in a voice room, with whether its connection is up. */
data class VoiceParticipant(
    val peerId: String,
    val displayName: String,
    val isConnected: Boolean
)
