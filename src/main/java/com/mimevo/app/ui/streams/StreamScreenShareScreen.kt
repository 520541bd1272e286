/*
 * Shows one stream block's screen-share screen: the user picks stream settings, then starts or
 * stops sharing the device screen to the block's RTMP URL through ScreenShareService. Start saves
 * the settings and sets Connecting. On Android 13 and later it first asks for notification
 * permission if missing, then always opens the system screen-capture consent. An approved result
 * is handed to the service through a static field, and the settings go as intent extras. The
 * service reports back through stateCallback, which this screen maps onto its own
 * ScreenShareState. Stop sends ACTION_STOP and leaves at once. The settings panel is stateless and
 * edits a StreamSettings copy held by the screen.
 */
package com.mimevo.app.ui.streams

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.mimevo.app.data.api.ApiService
import com.mimevo.app.service.ScreenShareService
import com.mimevo.app.util.StreamNetworkPreset
import com.mimevo.app.util.StreamQualityPreset
import com.mimevo.app.util.StreamSettings
import com.mimevo.app.util.StreamSettingsStore

/**
 * Keeps all UI state in remember, so it lives only as long as this composition; the service's real
 * state is reconciled by the two LaunchedEffects below.
 */
@Composable
fun StreamScreenShareScreen(
    block: ApiService.StreamBlock,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    // Local mirror of the service state that picks which of the three views is drawn.
    var streamingState by remember { mutableStateOf<ScreenShareState>(ScreenShareState.Idle) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Once true it is never reset here; it blocks repeat stop requests and replaces the body with
    // the stopping view until navigation removes the screen.
    var isStopping by remember { mutableStateOf(false) }
    // Starts from the persisted settings; edits stay in memory until Start saves them.
    var streamSettings by remember { mutableStateOf(StreamSettingsStore.load(context)) }

    // A block without a URL yields an empty string, which disables Start and makes
    // startScreenShare return early; the message shows in the Idle view.
    val rtmpUrl = block.rtmpUrl ?: run { errorMessage = "No RTMP URL"; "" }

    // Remembered so the same manager is reused across recompositions.
    val mediaProjectionManager = remember {
        context.getSystemService(MediaProjectionManager::class.java)
    }

    fun stopAndNavigate() {
        // Guards against double taps sending ACTION_STOP twice.
        if (isStopping) return
        isStopping = true
        val stopIntent = Intent(context, ScreenShareService::class.java).apply {
            action = ScreenShareService.ACTION_STOP
        }
        // The stop request goes through the service itself; navigation happens right away without
        // waiting for the service to reach IDLE.
        ContextCompat.startForegroundService(context, stopIntent)
        onNavigateBack()
    }

    // Opens the system consent dialog; its answer arrives in screenCaptureLauncher's callback.
    fun launchScreenCapture(
        launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        projectionManager: MediaProjectionManager,
    ) {
        launcher.launch(projectionManager.createScreenCaptureIntent())
    }

    fun startScreenShare(
        permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        captureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        projectionManager: MediaProjectionManager,
    ) {
        // Leaves the state untouched when there is no URL, so no Connecting spinner appears.
        if (rtmpUrl.isEmpty()) return
        // Saved before any dialog, so the chosen settings persist even if consent is later denied.
        StreamSettingsStore.save(context, streamSettings)

        // Set before the dialogs appear; a denied capture puts it back to Idle in
        // screenCaptureLauncher.
        streamingState = ScreenShareState.Connecting

        // Below API 33 (TIRAMISU) the list is always empty, so capture is launched directly.
        val neededPerms = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        if (neededPerms.isNotEmpty()) {
            permissionLauncher.launch(neededPerms.toTypedArray())
        } else {
            launchScreenCapture(captureLauncher, projectionManager)
        }
    }

    // Listen for service state changes
    LaunchedEffect(Unit) {
        // One-time sync on entry, so returning to a running stream shows Streaming or Connecting.
        // IDLE keeps the current value rather than forcing Idle, and ERROR shows a generic message
        // because no detail is available here.
        streamingState = when (ScreenShareService.currentState()) {
            ScreenShareService.State.STREAMING -> ScreenShareState.Streaming
            ScreenShareService.State.CONNECTING -> ScreenShareState.Connecting
            ScreenShareService.State.ERROR -> { errorMessage = "Stream error"; ScreenShareState.Idle }
            ScreenShareService.State.IDLE -> streamingState
        }
        // Replaces any earlier callback. The lambda writes into this composition's state;
        // ScreenShareStateReset clears it when the screen leaves.
        ScreenShareService.stateCallback = { state, errMsg ->
            streamingState = when (state) {
                ScreenShareService.State.STREAMING -> ScreenShareState.Streaming
                ScreenShareService.State.CONNECTING -> ScreenShareState.Connecting
                ScreenShareService.State.ERROR -> { errorMessage = errMsg ?: "Stream error"; ScreenShareState.Idle }
                ScreenShareService.State.IDLE -> ScreenShareState.Idle
            }
        }
    }

    // Leaving the composition does not stop the service; ScreenShareStateReset only unregisters
    // stateCallback.
    DisposableEffect(Unit) {
        ScreenShareStateReset()
    }

    val screenCaptureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The consent result travels in a static field rather than the intent; only the
            // settings go as extras, and their string keys must match what ScreenShareService
            // reads.
            ScreenShareService.pendingMediaProjectionResult = Pair(result.resultCode, result.data!!)
            val serviceIntent = Intent(context, ScreenShareService::class.java).apply {
                action = ScreenShareService.ACTION_STREAM
                putExtra("rtmp_url", rtmpUrl)
                putExtra("block_id", block.id)
                putExtra("max_side_px", streamSettings.maxSidePx)
                putExtra("include_audio", streamSettings.includeAudio)
                putExtra("fps", streamSettings.fps)
                putExtra("video_bitrate_kbps", streamSettings.videoBitrateKbps)
                putExtra("audio_bitrate_kbps", streamSettings.audioBitrateKbps)
                putExtra("keyframe_interval_sec", streamSettings.keyFrameIntervalSec)
            }
            ContextCompat.startForegroundService(context, serviceIntent)
        } else {
            // Drops any earlier pending result when the user cancels or no data comes back.
            ScreenShareService.pendingMediaProjectionResult = null
            errorMessage = "Screen capture permission denied"
            streamingState = ScreenShareState.Idle
        }
    }

    // The grant map is ignored, so capture consent opens whether or not notifications were
    // allowed.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        launchScreenCapture(screenCaptureLauncher, mediaProjectionManager)
    }

    // Re-run when the block changes. For example, if the service is streaming block 5 and this
    // screen shows block 7, activeBlockId differs and the view is forced to Idle.
    LaunchedEffect(block.id, context) {
        // Reloading here replaces any unsaved edits made for the previous block.
        streamSettings = StreamSettingsStore.load(context)
        val activeBlockId = ScreenShareService.activeBlockId()
        if (activeBlockId != block.id || ScreenShareService.currentState() == ScreenShareService.State.IDLE) {
            streamingState = ScreenShareState.Idle
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("${block.title} - Screen Share") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // Back leaves without sending ACTION_STOP, so an active stream keeps
                        // running.
                        Icon(Icons.Default.ArrowBack, "Back")
                    }
                },
                actions = {
                    TextButton(
                        onClick = { stopAndNavigate() },
                        enabled = !isStopping && (streamingState == ScreenShareState.Streaming || streamingState == ScreenShareState.Connecting),
                    ) { Text("Stop", color = MaterialTheme.colorScheme.error) }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // return@Column skips the state views, so only the spinner shows while stopping.
            if (isStopping) {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text("Stopping...", style = MaterialTheme.typography.bodyMedium)
                return@Column
            }

            when (streamingState) {
                ScreenShareState.Idle -> {
                    // The message stays until the composition is discarded; it comes from a
                    // missing URL, a denied capture or a service ERROR.
                    errorMessage?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    Text(
                        "Stream quality",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    ScreenShareSettingsPanel(
                        settings = streamSettings,
                        onSettingsChange = { streamSettings = it },
                    )
                    Spacer(modifier = Modifier.height(20.dp))

                    // Enabled only with a URL, which matches the early return in startScreenShare.
                    Button(
                        onClick = { startScreenShare(permissionLauncher, screenCaptureLauncher, mediaProjectionManager) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = rtmpUrl.isNotEmpty(),
                    ) {
                        Icon(Icons.Default.DesktopWindows, contentDescription = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Start Screen Share")
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Screen share setup", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                }
                ScreenShareState.Connecting -> {
                    CircularProgressIndicator()
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("Connecting...", style = MaterialTheme.typography.bodyMedium)
                }
                ScreenShareState.Streaming -> {
                    Icon(
                        Icons.Default.DesktopWindows,
                        contentDescription = null,
                        modifier = Modifier.size(80.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        "Sharing screen!",
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        "Your screen is now visible on the website",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    FilledTonalButton(
                        onClick = { stopAndNavigate() },
                        enabled = !isStopping,
                    ) {
                        Icon(Icons.Default.Stop, contentDescription = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Stop Sharing")
                    }
                }
            }
        }
    }
}

/**
 * Every control builds a new StreamSettings with copy and passes it to onSettingsChange; nothing
 * is stored here, so the caller must feed the result back in.
 */
@Composable
private fun ScreenShareSettingsPanel(
    settings: StreamSettings,
    onSettingsChange: (StreamSettings) -> Unit,
) {
    // CUSTOM has no radio entry, so while CUSTOM is active no resolution radio is selected.
    val options = listOf(
        StreamQualityPreset.LOW to "Low",
        StreamQualityPreset.BALANCED to "Balanced",
        StreamQualityPreset.HIGH to "High",
    )
    val networkOptions = listOf(
        StreamNetworkPreset.WEAK to "Weak network",
        StreamNetworkPreset.BALANCED to "Balanced",
        StreamNetworkPreset.HIGH_QUALITY to "High quality",
    )

    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier.fillMaxWidth()) {
        Text("Network profile", style = MaterialTheme.typography.bodyMedium)
        // Each network radio overwrites fps, both bitrates and the keyframe interval through
        // applyNetworkPreset.
        networkOptions.forEach { (value, label) ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = settings.networkPreset == value,
                    onClick = { onSettingsChange(applyNetworkPreset(settings, value)) },
                )
                Text(label)
            }
        }

        // Live summary of the values the network preset last set.
        Text(
            text = "FPS ${settings.fps}  |  Video ${settings.videoBitrateKbps} kbps  |  Audio ${settings.audioBitrateKbps} kbps",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(modifier = Modifier.height(12.dp))
        HorizontalDivider()
        Spacer(modifier = Modifier.height(12.dp))

        Text("Resolution profile", style = MaterialTheme.typography.bodyMedium)
        options.forEach { (value, label) ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = settings.preset == value,
                    onClick = {
                        val maxSide = when (value) {
                            // The fixed 960 applies only to LOW; the other sizes come from
                            // StreamSettingsStore.
                            StreamQualityPreset.LOW -> 960
                            StreamQualityPreset.BALANCED -> StreamSettingsStore.DEFAULT_MAX_SIDE
                            StreamQualityPreset.HIGH -> StreamSettingsStore.MAX_SIDE
                            // Never picked from this list; the branch exists because the when is
                            // used as a value and must cover every preset.
                            StreamQualityPreset.CUSTOM -> settings.maxSidePx
                        }
                        onSettingsChange(settings.copy(preset = value, maxSidePx = maxSide))
                    },
                )
                Text(label)
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        Text("Resolution (max side): ${settings.maxSidePx}px", style = MaterialTheme.typography.bodyMedium)
        // Any drag marks the preset CUSTOM. The float is truncated and clamped, so 1279.7 becomes
        // 1279, kept within MIN_SIDE..MAX_SIDE.
        Slider(
            value = settings.maxSidePx.toFloat(),
            onValueChange = { onSettingsChange(settings.copy(preset = StreamQualityPreset.CUSTOM, maxSidePx = it.toInt().coerceIn(StreamSettingsStore.MIN_SIDE, StreamSettingsStore.MAX_SIDE))) },
            valueRange = StreamSettingsStore.MIN_SIDE.toFloat()..StreamSettingsStore.MAX_SIDE.toFloat(),
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Include device audio")
            // Changes only includeAudio; both presets keep their values.
            Switch(
                checked = settings.includeAudio,
                onCheckedChange = { onSettingsChange(settings.copy(includeAudio = it)) },
            )
        }

    }
}

/**
 * Maps a network preset to fixed fps, video and audio kbps: WEAK gives 15, 700 and 32; BALANCED
 * 24, 1600 and 64; HIGH_QUALITY 30, 3000 and 96. CUSTOM keeps the current three values. Every
 * preset, CUSTOM included, sets keyFrameIntervalSec to 2, and the resolution is left as it was.
 */
private fun applyNetworkPreset(
    settings: StreamSettings,
    preset: StreamNetworkPreset,
): StreamSettings {
    val (fps, video, audio) = when (preset) {
        StreamNetworkPreset.WEAK -> Triple(15, 700, 32)
        StreamNetworkPreset.BALANCED -> Triple(24, 1600, 64)
        StreamNetworkPreset.HIGH_QUALITY -> Triple(30, 3000, 96)
        StreamNetworkPreset.CUSTOM -> Triple(settings.fps, settings.videoBitrateKbps, settings.audioBitrateKbps)
    }
    return settings.copy(
        networkPreset = preset,
        fps = fps,
        videoBitrateKbps = video,
        audioBitrateKbps = audio,
        keyFrameIntervalSec = 2,
    )
}
