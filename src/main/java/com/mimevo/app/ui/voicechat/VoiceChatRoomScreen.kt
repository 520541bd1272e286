/*
 * Shows a voice channel room in which the user joins or reuses a WebRTC session, sees the
 * participants, and can mute or leave. On entry it checks VoiceChatHolder. If the held manager
 * already belongs to this channel, it is reused and no permission is asked. Otherwise the
 * microphone permission request runs, and on a grant any session on another channel is left, and a
 * new VoiceWebRtcManager is created, initialized and stored in the holder. The overlay service is
 * then started, after the overlay permission screen if that is needed. The manager's participant,
 * connection and mute flows drive the UI, and ParticipantRow draws each person.
 */
package com.mimevo.app.ui.voicechat

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mimevo.app.data.api.ApiService
import com.mimevo.app.service.VoiceOverlayService
import com.mimevo.app.webrtc.VoiceChatHolder
import com.mimevo.app.webrtc.VoiceParticipant
import com.mimevo.app.webrtc.VoiceWebRtcManager

/**
 * Back only pops the screen and keeps the session held in VoiceChatHolder, while Leave ends it;
 * displayName is both passed to a new manager and shown in the user's own row.
 */
@Composable
fun VoiceChatRoomScreen(
    channel: ApiService.VoiceChannel,
    displayName: String,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    val existingManager = VoiceChatHolder.manager
    // Reuse counts only when the holder's manager has the same channelId; a manager for another
    // channel is left later in the permission callback, not here.
    val isReusedSession = existingManager != null && existingManager.channelId == channel.id
    // Both values are read once by remember, so a later change of isReusedSession across
    // recompositions does not reset them; a reused session starts as permitted because the
    // permission prompt is skipped for it.
    var hasPermission by remember { mutableStateOf(isReusedSession) }
    var webrtcManager by remember { mutableStateOf(if (isReusedSession) existingManager else null) }

    // Reuse the existing manager when it already belongs to this channel
    LaunchedEffect(channel.id) {
        // webrtcManager already holds this same manager from its initial value, so for a reused
        // session this assignment repeats it, and for a new session nothing happens.
        if (isReusedSession && existingManager != null) {
            webrtcManager = existingManager
        }
    }

    // Overlay launcher
    val overlayLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored; the outcome of the settings screen is read by checking
        // canDrawOverlays again, so the overlay starts only if the user actually granted it.
        if (Settings.canDrawOverlays(context)) {
            com.mimevo.app.service.VoiceOverlayService.start(context, channel.id, channel.name)
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasPermission = granted
        // On denial no manager is made, so the screen shows the permission message and
        // webrtcManager stays null.
        if (granted) {
            // Clean up a session from another channel first
            val existing = VoiceChatHolder.manager
            // The other channel's session is left and its overlay stopped before set replaces it
            // in the holder, since afterwards it would no longer be reachable through
            // VoiceChatHolder.
            if (existing != null && existing.channelId != channel.id) {
                existing.leave()
                com.mimevo.app.service.VoiceOverlayService.stop(context)
            }
            // The manager is initialized, then assigned to webrtcManager, which recomposes the
            // screen to collect its flows, then stored in VoiceChatHolder so a later visit to this
            // channel can reuse it.
            val manager = VoiceWebRtcManager(context, channel.id, displayName)
            manager.initialize()
            webrtcManager = manager
            VoiceChatHolder.set(manager)

            // Request overlay permission and start overlay service
            if (!Settings.canDrawOverlays(context)) {
                // The package URI opens the overlay settings for this app; overlayLauncher's
                // callback then starts the service if permission was given there.
                overlayLauncher.launch(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${context.packageName}")
                    )
                )
            } else {
                com.mimevo.app.service.VoiceOverlayService.start(context, channel.id, channel.name)
            }
        }
    }

    // Request microphone permission on first composition
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when the screen enters composition; a reused session skips
        // the prompt, because a manager is only ever created after the permission was granted.
        if (!isReusedSession) {
            permissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
        }
    }

    // While no manager exists, these fall back to remembered local state with the same defaults,
    // so the UI shows an empty list, "Connecting..." and muted until a manager is set, after which
    // the manager's flows are collected.
    val participants by webrtcManager?.participants?.collectAsState(initial = emptyList())
        ?: remember { mutableStateOf(emptyList<VoiceParticipant>()) }
    val connectionState by webrtcManager?.connectionState?.collectAsState(initial = "Connecting...")
        ?: remember { mutableStateOf("Connecting...") }
    val isMuted by webrtcManager?.isMutedState?.collectAsState(initial = true)
        ?: remember { mutableStateOf(true) }

    // Ends the session, stops the overlay and leaves the screen
    fun leaveAndNavigateBack() {
        // The session is left and cleared from the holder before navigating, so a later visit to
        // this channel creates a new manager instead of reusing it; with webrtcManager null the
        // leave call is skipped and the other steps still run.
        webrtcManager?.leave()
        VoiceChatHolder.set(null)
        VoiceOverlayService.stop(context)
        onNavigateBack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(channel.name) },
                navigationIcon = {
                    IconButton(
                        onClick = onNavigateBack,
                        content = {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    )
                },
                actions = {
                    TextButton(onClick = { leaveAndNavigateBack() }) {
                        Text("Leave")
                    }
                }
            )
        }
    ) { innerPadding ->
        if (!hasPermission) {
            // Shown after a denial; the top bar stays, so the user can still go back or press
            // Leave.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                Text("Microphone permission required")
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(16.dp)
            ) {
                // Status & Mute
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = connectionState,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The mute button appears only once a manager exists; its icon and label
                    // follow isMuted, which is collected from the manager's isMutedState that
                    // toggleMute acts on.
                    webrtcManager?.let { mgr ->
                        FilledTonalButton(
                            onClick = { mgr.toggleMute() }
                        ) {
                            Icon(
                                if (isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(if (isMuted) "Unmute" else "Mute")
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                Text(
                    text = "Participants",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(8.dp))

                // weight(1f) gives the list the height left in the Column under the status row and
                // heading.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The user's own row is always first and always connected, so its status can
                    // only be Speaking… or Muted, never Connecting….
                    item {
                        ParticipantRow(
                            displayName = "$displayName (you)",
                            isConnected = true,
                            isMe = true,
                            isMuted = isMuted
                        )
                    }
                    // Remote rows pass isMe false and isMuted true, so ParticipantRow never shows
                    // them as speaking or muted; their status is Connected or Connecting… from
                    // isConnected.
                    items(participants) { participant ->
                        ParticipantRow(
                            displayName = participant.displayName,
                            isConnected = participant.isConnected,
                            isMe = false,
                            isMuted = true
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one participant card; only the user's own unmuted, connected row counts as speaking, which
 * switches the card colour, replaces the mic icon with a pulsing dot and sets the status text.
 */
@Composable
private fun ParticipantRow(
    displayName: String,
    isConnected: Boolean,
    isMe: Boolean,
    isMuted: Boolean = true
) {
    // Animated pulse when speaking
    val infiniteTransition = rememberInfiniteTransition(label = "speaking")
    // The alpha runs from 0.4 to 1.0 over 600 ms and back, a 1200 ms cycle; the transition runs in
    // every row, but its value is only used by the speaking dot.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(600),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )

    // Example: the own row with isMuted false and isConnected true gives true, while any remote
    // row gives false because isMe is false.
    val isSpeaking = isMe && !isMuted && isConnected

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (isSpeaking)
                MaterialTheme.colorScheme.primaryContainer
            else
                MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isSpeaking) {
                // Speaking indicator — animated dot
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .background(
                            MaterialTheme.colorScheme.primary.copy(alpha = pulseAlpha),
                            CircleShape
                        )
                )
                Spacer(Modifier.width(12.dp))
            } else {
                // Non-speaking rows show the mic tinted primary when connected, or the crossed-out
                // mic in outline colour while connecting; the user's muted row therefore shows a
                // plain mic, since it is always connected.
                Icon(
                    if (isConnected) Icons.Default.Mic else Icons.Default.MicOff,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (isConnected)
                        MaterialTheme.colorScheme.primary
                    else
                        MaterialTheme.colorScheme.outline
                )
                Spacer(Modifier.width(12.dp))
            }
            Column {
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    text = when {
                        // Branch order matters: speaking is checked before muted, and the muted
                        // case applies only to the user's own row, so a remote row always falls
                        // through to Connected or Connecting….
                        isSpeaking -> "Speaking…"
                        isMe && isMuted -> "Muted"
                        isConnected -> "Connected"
                        else -> "Connecting…"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isSpeaking)
                        MaterialTheme.colorScheme.onPrimaryContainer
                    else
                        MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
