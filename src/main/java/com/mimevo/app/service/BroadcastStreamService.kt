/*
 * Runs a foreground service that captures the camera, and the microphone when asked, through a
 * MediaMixer and publishes the result to an RTMP URL. Callers use the companion's start and stop,
 * which only send intents. onStartCommand clamps the extras, tears down any earlier session,
 * enters the foreground and launches startStream on a main-thread coroutine. startStream stores
 * the connection, stream and mixer in fields, attaches sources off the main thread, then connects,
 * and RTMP status events drive setState, which rewrites the notification and reports to
 * stateCallback. Delayed callbacks and the post-attach check compare the connection or mixer
 * fields by identity, so work left over from a torn-down session is dropped.
 */
package com.mimevo.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.mimevo.app.R
import com.mimevo.app.util.StreamSettings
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
import com.priralin.media.source.Camera2Source
import com.priralin.rtmp.RtmpConnection
import com.priralin.rtmp.RtmpStream
import com.priralin.rtmp.event.Event
import com.priralin.rtmp.event.IEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service: camera (and optionally microphone) → RTMP via PriraLin.
 */
class BroadcastStreamService : Service() {

    /**
     * Every failure path calls setState(ERROR) and then stopStreamAndSelf, whose stopStream sets
     * IDLE, so publicState ends as IDLE and stateCallback receives ERROR followed by IDLE.
     */
    enum class State {
        IDLE, CONNECTING, STREAMING, ERROR
    }

    companion object {
        const val ACTION_START_STREAM = "com.mimevo.app.BROADCAST_STREAM_START"
        const val ACTION_STOP = "com.mimevo.app.BROADCAST_STREAM_STOP"
        const val EXTRA_RTMP_URL = "rtmp_url"
        const val EXTRA_BLOCK_ID = "block_id"
        const val EXTRA_MAX_SIDE_PX = "max_side_px"
        const val EXTRA_INCLUDE_AUDIO = "include_audio"
        const val EXTRA_FPS = "fps"
        const val EXTRA_VIDEO_BITRATE_KBPS = "video_bitrate_kbps"
        const val EXTRA_AUDIO_BITRATE_KBPS = "audio_bitrate_kbps"
        const val EXTRA_KEYFRAME_INTERVAL_SEC = "keyframe_interval_sec"
        private const val CHANNEL_ID = "broadcast_stream_channel"
        private const val NOTIFY_ID = 2003

        /**
         * Set in onCreate and cleared in onDestroy, so currentState and activeBlockId can read the
         * live service without binding and fall back to IDLE and null when it is gone.
         */
        var instance: BroadcastStreamService? = null
            private set

        /**
         * Always invoked on the main looper through setState's handler post. onDestroy clears it,
         * so a listener must register again for a later service instance.
         */
        var stateCallback: ((State, String?) -> Unit)? = null

        fun currentState(): State = instance?.publicState ?: State.IDLE

        fun activeBlockId(): Int? = instance?.publicBlockId

        /**
         * Values outside the StreamSettingsStore ranges are not rejected here; onStartCommand
         * coerces them. startForegroundService obliges the service to call startForeground, which
         * both ACTION_START_STREAM branches do.
         */
        fun start(
            context: Context,
            rtmpUrl: String,
            blockId: Int,
            settings: StreamSettings
        ) {
            val intent = Intent(context, BroadcastStreamService::class.java).apply {
                action = ACTION_START_STREAM
                putExtra(EXTRA_RTMP_URL, rtmpUrl)
                putExtra(EXTRA_BLOCK_ID, blockId)
                putExtra(EXTRA_MAX_SIDE_PX, settings.maxSidePx)
                putExtra(EXTRA_INCLUDE_AUDIO, settings.includeAudio)
                putExtra(EXTRA_FPS, settings.fps)
                putExtra(EXTRA_VIDEO_BITRATE_KBPS, settings.videoBitrateKbps)
                putExtra(EXTRA_AUDIO_BITRATE_KBPS, settings.audioBitrateKbps)
                putExtra(EXTRA_KEYFRAME_INTERVAL_SEC, settings.keyFrameIntervalSec)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Uses plain startService. If no service is running, this creates one only for ACTION_STOP
         * to run stopStreamAndSelf.
         */
        fun stop(context: Context) {
            val intent = Intent(context, BroadcastStreamService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }

    /**
     * Main.immediate keeps startStream on the main thread except inside its withContext(IO) block,
     * so the session fields are only written from main.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var stream: RtmpStream? = null
    /**
     * Besides holding the live connection, this field identifies the current session: listener
     * callbacks act only while it is still the connection they were registered on.
     */
    private var connection: RtmpConnection? = null
    private var mixer: MediaMixer? = null
    var publicState: State = State.IDLE
        private set
    private var errorMessage: String? = null
    var publicBlockId: Int? = null
        private set

    /**
     * Used only by setState to deliver stateCallback on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        instance = this
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent with no action, such as the null intent of a sticky restart, is ignored, and
        // the service stays up with no session and no foreground notification.
        val action = intent?.action ?: return START_STICKY
        when (action) {
            ACTION_STOP -> stopStreamAndSelf()
            ACTION_START_STREAM -> {
                val rtmpUrl = intent.getStringExtra(EXTRA_RTMP_URL)
                val blockIdRaw = intent.getIntExtra(EXTRA_BLOCK_ID, -1)
                // A missing or negative block id is stored as null, and activeBlockId then reports
                // no block.
                val blockId = if (blockIdRaw >= 0) blockIdRaw else null
                val maxSide = intent.getIntExtra(EXTRA_MAX_SIDE_PX, DEFAULT_MAX_SIDE).coerceIn(MIN_SIDE, MAX_SIDE)
                val includeAudio = intent.getBooleanExtra(EXTRA_INCLUDE_AUDIO, true)
                val cameraFps = intent.getIntExtra(EXTRA_FPS, 24).coerceIn(MIN_FPS, MAX_FPS)
                val videoBitrateKbps = intent.getIntExtra(EXTRA_VIDEO_BITRATE_KBPS, 1600).coerceIn(MIN_VIDEO_BITRATE_KBPS, MAX_VIDEO_BITRATE_KBPS)
                val audioBitrateKbps = intent.getIntExtra(EXTRA_AUDIO_BITRATE_KBPS, 64).coerceIn(MIN_AUDIO_BITRATE_KBPS, MAX_AUDIO_BITRATE_KBPS)
                // Each extra falls back to a default when absent and is then clamped. For example,
                // a keyframe interval of 0 becomes 1 and 30 becomes 10.
                val keyFrameIntervalSec = intent.getIntExtra(EXTRA_KEYFRAME_INTERVAL_SEC, 2).coerceIn(1, 10)
                if (!rtmpUrl.isNullOrEmpty()) {
                    // Any previous session is torn down before the new one starts. This also
                    // resets the state to IDLE and clears publicBlockId, so the new block id is
                    // set after it.
                    stopStream()
                    publicBlockId = blockId
                    startForegroundNotification(includeAudio)
                    // launch returns at once, so onStartCommand returns START_STICKY before the
                    // connection is attempted.
                    serviceScope.launch {
                        startStream(
                            rtmpUrl = rtmpUrl,
                            maxSidePx = maxSide,
                            includeAudioCapture = includeAudio,
                            fps = cameraFps,
                            videoBitrateKbps = videoBitrateKbps,
                            audioBitrateKbps = audioBitrateKbps,
                            keyFrameIntervalSec = keyFrameIntervalSec
                        )
                    }
                } else {
                    // Started with startForegroundService, it enters the foreground before it stops.
                    startForegroundNotification(includeAudio)
                    setState(State.ERROR, "No RTMP URL")
                    stopStreamAndSelf()
                }
            }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The callback is cleared before teardown, so the IDLE that stopStream posts finds no
     * listener. The scope is cancelled before the stream's resources are closed.
     */
    override fun onDestroy() {
        instance = null
        stateCallback = null
        serviceScope.cancel()
        stopStreamAndSelf()
        super.onDestroy()
    }

    /**
     * The channel exists only on API 26 and later, where it is shown at low importance with no
     * badge. The notifications built below name it by CHANNEL_ID.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.broadcast_stream_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            ch.setShowBadge(false)
            getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        }
    }

    /**
     * On API 34 and later, the foreground type mask includes the microphone only when audio is
     * captured. The Q and older branches make the same two-argument call.
     */
    private fun startForegroundNotification(includeAudio: Boolean) {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.broadcast_stream_notification_title))
            .setContentText(getString(R.string.broadcast_stream_notification_preparing))
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setSilent(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val mask = if (includeAudio) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            startForeground(NOTIFY_ID, notification, mask)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFY_ID, notification)
        } else {
            startForeground(NOTIFY_ID, notification)
        }
    }

    /**
     * Posting under NOTIFY_ID replaces the text of the foreground notification rather than adding
     * a second one.
     */
    private fun updateNotification(text: String) {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.broadcast_stream_notification_title))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setSilent(true)
            .build()
        getSystemService(NotificationManager::class.java).notify(NOTIFY_ID, notification)
    }

    /**
     * The order is state CONNECTING, encoder settings, status listener, source attach, then
     * connect. The listener is in place before connect, so no status code is missed. Bitrates go
     * from kbps to bps, for example 1600 to 1,600,000.
     */
    private suspend fun startStream(
        rtmpUrl: String,
        maxSidePx: Int,
        includeAudioCapture: Boolean,
        fps: Int,
        videoBitrateKbps: Int,
        audioBitrateKbps: Int,
        keyFrameIntervalSec: Int
    ) {
        setState(State.CONNECTING)
        try {
            val conn = RtmpConnection()
            connection = conn
            val rtmp = RtmpStream(applicationContext, conn)
            stream = rtmp
            rtmp.videoSetting.apply {
                setFrameRate(fps)
                setBitRate(videoBitrateKbps * 1000)
                setIFrameInterval(keyFrameIntervalSec)
            }
            // The audio bitrate is applied only when the microphone is attached, so
            // audioBitrateKbps has no effect otherwise.
            if (includeAudioCapture) {
                rtmp.audioSetting.apply {
                    setBitRate(audioBitrateKbps * 1000)
                }
            }

            val mainHandler = Handler(Looper.getMainLooper())
            // This captured flag allows one delayed promotion per connection, even if
            // Connect.Success arrives more than once.
            var fallbackScheduled = false
            conn.addEventListener("rtmpStatus", object : IEventListener {
                override fun handleEvent(event: Event) {
                    // Event data that is not a map, or has no string code, yields an empty code
                    // and falls through to the else branch.
                    val m = event.data as? Map<*, *>
                    val code = m?.get("code") as? String ?: ""
                    when (code) {
                        "NetConnection.Connect.Success" -> {
                            val streamName = rtmpUrl.substringAfterLast('/').ifEmpty { "stream" }
                            rtmp.publish(streamName)
                            // Some servers never send Publish.Start; assume streaming after a short delay
                            if (!fallbackScheduled) {
                                fallbackScheduled = true
                                mainHandler.postDelayed({
                                    // A Publish.Start, error or stop that lands before the delay
                                    // ends has already moved the state off CONNECTING, so the
                                    // delayed promotion does nothing then, nor once a newer
                                    // session holds the connection.
                                    if (publicState == State.CONNECTING && connection === conn) {
                                        setState(State.STREAMING)
                                    }
                                }, 1500)
                            }
                        }
                        "NetStream.Publish.Start" -> {
                            // Like the other branches, this is posted to the main looper, so the
                            // identity check and state change run on the thread that writes the
                            // session fields.
                            mainHandler.post { if (connection === conn) setState(State.STREAMING) }
                        }
                        "NetConnection.Connect.Failed",
                        "NetConnection.Connect.Closed",
                        "NetConnection.Connect.Rejected" -> {
                            mainHandler.post {
                                // A failure or close of this session's connection, streaming or
                                // not, sets ERROR and stops the service; one that comes after a
                                // stop or a newer start closed it is the session's end, not an
                                // error.
                                if (connection === conn) {
                                    setState(State.ERROR, code)
                                    stopStreamAndSelf()
                                }
                            }
                        }
                        else -> {}
                    }
                }
            })

            val mix = MediaMixer(applicationContext)
            mixer = mix
            mix.registerOutput(rtmp)
            val videoSource = Camera2Source(applicationContext)
            val audioSource = AudioRecordSource(applicationContext)
            // The camera and microphone are attached on the IO dispatcher. getOrThrow turns a
            // failed attach into an exception that the catch below reports as ERROR.
            withContext(Dispatchers.IO) {
                mix.attachVideo(0, videoSource).getOrThrow()
                if (includeAudioCapture) {
                    mix.attachAudio(0, audioSource).getOrThrow()
                }
            }
            // A stop or a newer start during the attach has torn this session down: it releases
            // the sources it attached and goes no further.
            if (mixer !== mix) {
                mix.dispose()
                return
            }
            val screen = mix.screen
            val outW = maxSidePx
            // The output width is maxSidePx and the height is 9/16 of it, floored at 360. For
            // example, 1280 gives 720, while 480 gives 270, which is raised to 360.
            val outH = (outW * 9f / 16f).toInt().coerceAtLeast(360)
            screen.setFrame(Rect(0, 0, outW, outH))
            mix.startRunning()
            // The connection is made only after the mixer is running, so frames are already being
            // produced when Connect.Success triggers publish.
            conn.connect(rtmpUrl)
        } catch (e: Exception) {
            // An exception without a message is reported as "Failed to start stream".
            setState(State.ERROR, e.message ?: "Failed to start stream")
            stopStreamAndSelf()
        }
    }

    /**
     * If a close call throws, the remaining calls are skipped, but the fields are still nulled.
     * Clearing connection makes any status callback already posted for the old session do nothing.
     * The final IDLE also resets the notification text to the preparing message.
     */
    private fun stopStream() {
        publicBlockId = null
        try {
            connection?.close()
            stream?.close()
            mixer?.stopRunning()
            mixer?.dispose()
        } catch (_: Exception) { }
        connection = null
        stream = null
        mixer = null
        setState(State.IDLE)
    }

    /**
     * Shared by ACTION_STOP, every failure path and onDestroy. An exception from stopForeground is
     * swallowed so that stopSelf still runs.
     */
    fun stopStreamAndSelf() {
        stopStream()
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) { }
        stopSelf()
    }

    /**
     * errorMessage is overwritten on every call, so any non-error state clears it. The
     * notification is updated synchronously, while the callback runs later on the main looper,
     * after the caller's current work finishes.
     */
    internal fun setState(state: State, error: String? = null) {
        publicState = state
        errorMessage = error
        handler.post { stateCallback?.invoke(state, error) }
        when (state) {
            State.STREAMING -> updateNotification(getString(R.string.broadcast_stream_notification_streaming))
            State.ERROR -> updateNotification(error ?: "Error")
            else -> updateNotification(getString(R.string.broadcast_stream_notification_preparing))
        }
    }
}
