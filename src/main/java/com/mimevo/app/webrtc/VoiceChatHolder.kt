package com.mimevo.app.webrtc

/** The voice session kept across screens, so leaving the room screen does not end it. */
object VoiceChatHolder {
    @Volatile
    var manager: VoiceWebRtcManager? = null
        private set

    fun set(manager: VoiceWebRtcManager?) {
        this.manager = manager
    }
}
