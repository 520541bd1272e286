/*
 * Keeps one voice session in a process-wide object.
 */
package com.mimevo.app.webrtc

/** The voice session kept across screens, so leaving the room screen does not end it. */
object VoiceChatHolder {
    /**
     * Volatile so that a set on one thread is seen by readers on other threads.
     */
    @Volatile
    var manager: VoiceWebRtcManager? = null
        private set

    /** Holds [manager] as the running session; null once the room is left. */
    fun set(manager: VoiceWebRtcManager?) {
        this.manager = manager
    }
}
