/*
 * Shares the screen over RTMP from a foreground service. An ACTION_STREAM start takes the pending
 * capture grant and reads the URL, audio and quality settings from the intent extras. It then ends
 * any share already running, goes foreground, and builds the capture, mixer and RTMP stream before
 * connecting. Connection status events post to the main looper, where they mark the share
 * STREAMING or fail it; a failure, like ACTION_STOP, tears everything down and stops the service.
 * Screens follow the state through the companion's instance and stateCallback.
 */
package com.mimevo.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Rect
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.mimevo.app.R
import com.mimevo.app.util.StreamSettingsStore.DEFAULT_MAX_SIDE
import com.mimevo.app.util.StreamSettingsStore.MIN_SIDE
import com.mimevo.app.util.StreamSettingsStore.MAX_SIDE
import com.mimevo.app.util.StreamSettingsStore.MIN_FPS
import com.mimevo.app.util.StreamSettingsStore.MAX_FPS
import com.mimevo.app.util.StreamSettingsStore.MIN_VIDEO_BITRATE_KBPS
import com.mimevo.app.util.StreamSettingsStore.MAX_VIDEO_BITRATE_KBPS
import com.mimevo.app.util.StreamSettingsStore.MIN_AUDIO_BITRATE_KBPS
import com.mimevo.app.util.StreamSettingsStore.MAX_AUDIO_BITRATE_KBPS
import com.priralin.media.MediaMixer
import com.priralin.media.source.AudioRecordSource
import com.priralin.media.source.MediaProjectionSource
import com.priralin.rtmp.RtmpConnection
import com.priralin.rtmp.RtmpStream
import com.priralin.rtmp.event.Event
import com.priralin.rtmp.event.IEventListener

/**
 * Foreground service: the granted screen capture (and optionally the microphone) → RTMP via
 * PriraLin. StreamScreenShareScreen hands the capture grant over in [pendingMediaProjectionResult].
 */
class ScreenShareService : Service() {

    /** The share's state as the screens show it; ERROR is followed by IDLE as the service stops. */
    enum class State {
        IDLE, CONNECTING, STREAMING, ERROR
    }

    companion object {
        /**
         * These are the only actions acted on; any other, or a null intent, does nothing but
         * return.
         */
        const val ACTION_STREAM = "com.mimevo.app.SCREEN_SHARE_STREAM"
        const val ACTION_STOP = "com.mimevo.app.SCREEN_SHARE_STOP"
        private const val CHANNEL_ID = "screen_share_channel"
        /**
         * Used by startForeground and by setState's notify, so each state change replaces the one
         * notification.
         */
        private const val NOTIFY_ID = 2004

        // The running service, if any: the screens read its state through it, and it goes at
        // onDestroy.
        var instance: ScreenShareService? = null
            /**
             * Set only by onCreate and onDestroy.
             */
            private set

        /** Told of every state change on the main thread; the share screen sets it. */
        var stateCallback: ((State, String?) -> Unit)? = null

        /**
         * The result code and data of the screen capture request, taken by the next stream action.
         */
        var pendingMediaProjectionResult: Pair<Int, Intent>? = null

        /**
         * With no service running, the state is IDLE.
         */
        fun currentState(): State = instance?.publicState ?: State.IDLE

        /**
         * Null when no share runs or when the start named no block.
         */
        fun activeBlockId(): Int? = instance?.publicBlockId
    }

    private var connection: RtmpConnection? = null
    private var stream: RtmpStream? = null
    private var mixer: MediaMixer? = null
    var publicState: State = State.IDLE
        private set
    var publicBlockId: Int? = null
        private set

    /**
     * Main-looper handler: the state callback and the connection's status events run through it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        // Set before any command, so currentState() answers as soon as the service exists.
        instance = this
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.screen_share_channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        // Runs on each creation; creating a channel whose id already exists is allowed.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> stopShareAndSelf()
            ACTION_STREAM -> {
                val rtmpUrl = intent.getStringExtra("rtmp_url")
                val includeAudio = intent.getBooleanExtra("include_audio", false)
                // A grant serves one capture only, so it is taken and cleared here.
                val projectionResult = pendingMediaProjectionResult
                pendingMediaProjectionResult = null
                // A running share ends first; the block id is set after, as stopShare() clears it.
                stopShare()
                // A missing extra reads as -1 and becomes null; 0 and above are kept.
                publicBlockId = intent.getIntExtra("block_id", -1).takeIf { it >= 0 }
                // Foreground before anything can fail, as Android requires once the service is
                // started with startForegroundService.
                startForegroundNotification(includeAudio)
                // A missing URL is reported first, even when the grant is missing too.
                if (rtmpUrl.isNullOrEmpty() || projectionResult == null) {
                    fail(
                        message = if (rtmpUrl.isNullOrEmpty()) {
                            "No RTMP URL"
                        } else {
                            "Screen capture permission denied"
                        }
                    )
                } else {
                    try {
                        startShare(
                            rtmpUrl = rtmpUrl,
                            projectionResult = projectionResult,
                            intent = intent,
                            includeAudio = includeAudio
                        )
                    } catch (e: Exception) {
                        // Any throw from startShare, such as a null projection or a failed attach,
                        // ends as ERROR with its message, then IDLE.
                        fail(e.message ?: "Failed to start screen share")
                    }
                }
            }
        }
        // A killed service is not recreated; the grant it would need was already taken and
        // cleared.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        instance = null
        // A screen opened later registers its own callback; none is kept past the service.
        stateCallback = null
        // Runs after stateCallback is cleared, so its IDLE reaches no screen.
        stopShare()
        super.onDestroy()
    }

    private fun startShare(
        rtmpUrl: String,
        projectionResult: Pair<Int, Intent>,
        intent: Intent,
        includeAudio: Boolean
    ) {
        // Screens see CONNECTING before anything here can throw.
        setState(State.CONNECTING)
        // A grant that the system won't turn into a projection gives null, which fails the start.
        val projection = getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(projectionResult.first, projectionResult.second)
            ?: throw IllegalStateException("Screen capture not available")
        // Each object is stored in its field as soon as it exists, so if a later step throws,
        // stopShare still closes what was built.
        val conn = RtmpConnection().also { connection = it }
        val rtmp = RtmpStream(applicationContext, conn).also { stream = it }
        // Out-of-range settings are clamped; rates come in kbps and go out in bps.
        rtmp.videoSetting.apply {
            setFrameRate(intent.getIntExtra("fps", 24).coerceIn(MIN_FPS, MAX_FPS))
            // For example, the default 1600, if it is inside the allowed range, is set as
            // 1,600,000.
            setBitRate(intent.getIntExtra("video_bitrate_kbps", 1600).coerceIn(MIN_VIDEO_BITRATE_KBPS, MAX_VIDEO_BITRATE_KBPS) * 1000)
            // The keyframe interval is in seconds and held to 1..10: 30 becomes 10, and 0 becomes
            // 1.
            setIFrameInterval(intent.getIntExtra("keyframe_interval_sec", 2).coerceIn(1, 10))
        }
        // No audio bitrate is set when the microphone is left out.
        if (includeAudio) {
            rtmp.audioSetting.setBitRate(
                intent.getIntExtra("audio_bitrate_kbps", 64).coerceIn(MIN_AUDIO_BITRATE_KBPS, MAX_AUDIO_BITRATE_KBPS) * 1000
            )
        }
        // The listener is added before connect() so that the Connect.Success that triggers publish
        // can't be missed.
        conn.addEventListener("rtmpStatus", object : IEventListener {
            override fun handleEvent(event: Event) {
                // Data that isn't a map, or has no string "code", gives an empty code that no
                // branch matches, so the event is ignored.
                val code = (event.data as? Map<*, *>)?.get("code") as? String ?: ""
                when (code) {
                    // The stream name is the URL's last path segment.
                    "NetConnection.Connect.Success" -> {
                        // For example, a URL ending in /live/abc publishes "abc", and one ending
                        // in / publishes "stream".
                        rtmp.publish(rtmpUrl.substringAfterLast('/').ifEmpty { "stream" })
                    }
                    "NetStream.Publish.Start" -> handler.post { if (connection === conn) setState(State.STREAMING) }
                    // State changes are posted to the main looper, the thread of the service's
                    // lifecycle calls. A failure or close of this share's connection, streaming or
                    // not, fails it; one after a stop or a newer start closed it is its end.
                    "NetConnection.Connect.Failed",
                    "NetConnection.Connect.Closed",
                    "NetConnection.Connect.Rejected" -> {
                        // The status code itself becomes the error text, so the notification shows
                        // it.
                        handler.post { if (connection === conn) fail(code) }
                    }
                }
            }
        })
        val mix = MediaMixer(applicationContext).also { mixer = it }
        mix.registerOutput(rtmp)
        // getOrThrow turns a failed attach into an exception, which onStartCommand catches.
        mix.attachVideo(0, MediaProjectionSource(applicationContext, projection)).getOrThrow()
        if (includeAudio) mix.attachAudio(0, AudioRecordSource(applicationContext)).getOrThrow()
        // A 16:9 frame on the chosen long side, e.g. 1280 gives 1280x720.
        val side = intent.getIntExtra("max_side_px", DEFAULT_MAX_SIDE).coerceIn(MIN_SIDE, MAX_SIDE)
        // Integer division rounds down: 1000 gives 1000x562.
        mix.screen.setFrame(Rect(0, 0, side, side * 9 / 16))
        mix.startRunning()
        // Connect runs last, after the mixer is running, because publish is sent from the
        // Connect.Success event.
        conn.connect(rtmpUrl)
    }

    private fun fail(message: String) {
        // The callback hears ERROR with its message first, then stopShare's IDLE.
        setState(State.ERROR, message)
        stopShareAndSelf()
    }

    private fun stopShare() {
        // Cleared before teardown, so activeBlockId() reads null as soon as a stop begins.
        publicBlockId = null
        // Teardown errors are ignored: the share is over either way.
        try {
            connection?.close()
            stream?.close()
            mixer?.stopRunning()
            mixer?.dispose()
        } catch (_: Exception) { }
        // Nulled whether or not teardown threw, so the listener's identity checks fail for the old
        // connection and nothing stale is closed twice.
        connection = null
        stream = null
        mixer = null
        // IDLE is reported only on a change, so a stop while idle tells the screen nothing.
        if (publicState != State.IDLE) setState(State.IDLE)
    }

    private fun stopShareAndSelf() {
        stopShare()
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) { }
        // onDestroy follows and calls stopShare again, which finds nothing to close and, already
        // IDLE, reports nothing.
        stopSelf()
    }

    private fun startForegroundNotification(includeAudio: Boolean) {
        // Starts with the preparing text; setState replaces it as the share moves on.
        val notification = notification(getString(R.string.screen_share_notification_preparing))
        // From Android 10, the service type is passed with startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The microphone type is claimed only when audio is captured.
            val type = if (includeAudio) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            }
            startForeground(NOTIFY_ID, notification, type)
        } else {
            startForeground(NOTIFY_ID, notification)
        }
    }

    /** Records [state], tells the callback on the main thread and updates the notification. */
    private fun setState(state: State, error: String? = null) {
        // Set at once, so currentState() reads it before the posted callback runs.
        publicState = state
        // Always posted, even from the main thread, and stateCallback is read when the post runs,
        // not now.
        handler.post { stateCallback?.invoke(state, error) }
        val text = when (state) {
            State.STREAMING -> getString(R.string.screen_share_notification_sharing)
            // The error text itself is shown; with none, "Error" is shown.
            State.ERROR -> error ?: "Error"
            else -> getString(R.string.screen_share_notification_preparing)
        }
        getSystemService(NotificationManager::class.java).notify(NOTIFY_ID, notification(text))
    }

    /**
     * Ongoing and silent: the user can't swipe it away, and updates make no sound.
     */
    private fun notification(text: String) = NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle(getString(R.string.screen_share_notification_title))
        .setContentText(text)
        .setSmallIcon(android.R.drawable.ic_menu_share)
        .setOngoing(true)
        .setSilent(true)
        .build()
}
