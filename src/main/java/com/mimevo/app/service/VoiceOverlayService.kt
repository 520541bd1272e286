/*
 * Keeps a mute button over other apps for as long as the service runs. start sends the room's name
 * with a foreground start, and each command re-posts the notification under that name. The button
 * is added to the window manager once and removed in onDestroy, which stop triggers. The button
 * holds no session of its own: it reads VoiceChatHolder.manager when shown and on every tap.
 */
package com.mimevo.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.mimevo.app.R
import com.mimevo.app.webrtc.VoiceChatHolder

/**
 * Foreground service that keeps a floating mute button over other apps while a voice session
 * runs. A tap toggles the held session's mute and shows the matching microphone icon.
 */
class VoiceOverlayService : Service() {

    companion object {
        private const val EXTRA_CHANNEL_ID = "channel_id"
        private const val EXTRA_CHANNEL_NAME = "channel_name"
        private const val CHANNEL_ID = "voice_chat_channel"
        private const val NOTIFY_ID = 2005

        fun start(context: Context, channelId: Int, channelName: String) {
            val intent = Intent(context, VoiceOverlayService::class.java).apply {
                putExtra(EXTRA_CHANNEL_ID, channelId)
                putExtra(EXTRA_CHANNEL_NAME, channelName)
            }
            // startForegroundService obliges the service to call startForeground soon;
            // onStartCommand does so before anything else.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            // Stopping the service runs onDestroy, which takes the button off the screen.
            context.stopService(Intent(context, VoiceOverlayService::class.java))
        }
    }

    /**
     * The shown button; null means none is on screen.
     */
    private var overlay: View? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing name falls back to the default title.
        startForegroundNotification(intent?.getStringExtra(EXTRA_CHANNEL_NAME))
        // A second start (another room) keeps the one button already shown.
        if (overlay == null) showOverlay()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Removed from the same window manager it was added to, then nulled so that a later start
        // adds a fresh one.
        overlay?.let { getSystemService(WindowManager::class.java).removeView(it) }
        overlay = null
        super.onDestroy()
    }

    private fun showOverlay() {
        // Inflated with no parent; its size and place come from the window params below.
        val view = LayoutInflater.from(this).inflate(R.layout.voice_overlay_button, null)
        val button = view.findViewById<ImageButton>(R.id.voice_overlay_button)
        // With no session held, the unmuted icon is shown.
        showMuted(button, VoiceChatHolder.manager?.isMuted() ?: false)
        // The session is looked up on each tap, so the button follows whichever one is held; with
        // none, a tap does nothing.
        button.setOnClickListener {
            val manager = VoiceChatHolder.manager ?: return@setOnClickListener
            // The state that toggleMute returns decides the icon, so the icon shows what the
            // session reports.
            showMuted(button, manager.toggleMute())
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        // Not focusable, so touches and keys outside the button still reach the app below.
        ).apply { gravity = Gravity.TOP or Gravity.END }
        // The view goes into its own window at the top end of the screen.
        getSystemService(WindowManager::class.java).addView(view, params)
        overlay = view
    }

    private fun showMuted(button: ImageButton, muted: Boolean) {
        button.setImageResource(if (muted) R.drawable.ic_voice_mic_off else R.drawable.ic_voice_mic)
        // The description names the action a tap would take, not the current state.
        button.contentDescription = if (muted) "Unmute" else "Mute"
    }

    private fun startForegroundNotification(channelName: String?) {
        // Created on every start; an existing channel id is simply reused.
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.voice_chat_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(channelName ?: getString(R.string.voice_chat_notification_title))
            .setContentText(getString(R.string.voice_chat_notification_text))
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setSilent(true)
            .build()
        // From Android 14 a service that records must name the microphone type here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            // Before Android 14, no type is passed.
            startForeground(NOTIFY_ID, notification)
        }
    }
}
