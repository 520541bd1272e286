package com.mimevo.app.webrtc

data class VoiceParticipant(
    val peerId: String,
    val displayName: String,
    val isConnected: Boolean
)
