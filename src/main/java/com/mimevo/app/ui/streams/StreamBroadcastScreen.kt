/*
 * Lets the user pick stream quality and network settings for a stream block, then starts or stops
 * a background broadcast service that sends camera video, and optionally microphone audio, to the
 * block's RTMP URL. StreamBroadcastScreen owns four state holders: streaming state, error message,
 * stopping flag and settings. It passes them to the scaffold content, so the body and the top bar
 * read and write the same values. The broadcast service reports its state through a callback,
 * which is mapped onto the local StreamingState. Tapping Start saves the settings and requests
 * permissions, and the permission result is what starts the service. Stop calls the service and
 * leaves the screen; leaving by the back arrow keeps the broadcast running.
 */
package com.mimevo.app.ui.streams

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mimevo.app.data.api.ApiService
import com.mimevo.app.service.BroadcastStreamService
import com.mimevo.app.util.StreamNetworkPreset
import com.mimevo.app.util.StreamQualityPreset
import com.mimevo.app.util.StreamSettings
import com.mimevo.app.util.StreamSettingsStore

/**
 * Builds the screen for one block. It syncs its local state with the broadcast service on entry
 * and whenever the block changes. The stop action is guarded so it runs once.
 */
@Composable
fun StreamBroadcastScreen(
    block: ApiService.StreamBlock,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    // Held as states so that the scaffold content (StreamBroadcastScaffoldContent) shares them.
    val streamingStateHolder = remember { mutableStateOf<StreamingState>(StreamingState.Idle) }
    val errorMessageHolder = remember { mutableStateOf<String?>(null) }
    val isStoppingHolder = remember { mutableStateOf(false) }
    // Settings are read from the store only on the first composition, because of remember. The
    // block-keyed effect below reloads them.
    val streamSettingsHolder = remember { mutableStateOf(StreamSettingsStore.load(context)) }
    var streamingState by streamingStateHolder
    var errorMessage by errorMessageHolder
    var isStopping by isStoppingHolder
    var streamSettings by streamSettingsHolder

    // A block without an RTMP URL becomes an empty string, and the error message is set. The empty
    // string disables the Start button, and its click handler also returns early on it.
    val rtmpUrl = block.rtmpUrl ?: run {
        errorMessage = "No RTMP URL"
        ""
    }

    // Receives the result of the permission request launched by the Start button. Because all() is
    // true for an empty map, a result with no entries counts as granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val granted = permissions.all { it.value }
        if (granted) {
            // The service gets the block id along with the URL. activeBlockId() later uses that id
            // to tell whether this screen's block is the one being broadcast.
            BroadcastStreamService.start(context, rtmpUrl, block.id, streamSettings)
        } else {
            // The message matches the permission set that was requested: RECORD_AUDIO is asked for
            // only when includeAudio is on.
            errorMessage = if (streamSettings.includeAudio) {
                "Camera and microphone permissions required"
            } else {
                "Camera permission required"
            }
            streamingState = StreamingState.Idle
        }
    }

    // Runs once when the screen enters composition. It seeds the local state from the service's
    // current state, so returning to a running broadcast shows Streaming or Connecting rather than
    // the start form.
    LaunchedEffect(Unit) {
        streamingState = when (BroadcastStreamService.currentState()) {
            BroadcastStreamService.State.STREAMING -> StreamingState.Streaming
            BroadcastStreamService.State.CONNECTING -> StreamingState.Connecting
            BroadcastStreamService.State.ERROR -> {
                errorMessage = "Stream error"
                StreamingState.Idle
            }
            // On first entry, IDLE leaves the local value as it is, which is Idle at that point.
            BroadcastStreamService.State.IDLE -> streamingState
        }
        // Later transitions arrive through this callback. Unlike the initial sync above, IDLE here
        // forces Idle, and ERROR shows the service's message when one is given.
        BroadcastStreamService.stateCallback = { state, err ->
            streamingState = when (state) {
                BroadcastStreamService.State.STREAMING -> StreamingState.Streaming
                BroadcastStreamService.State.CONNECTING -> StreamingState.Connecting
                BroadcastStreamService.State.ERROR -> {
                    errorMessage = err ?: "Stream error"
                    StreamingState.Idle
                }
                BroadcastStreamService.State.IDLE -> StreamingState.Idle
            }
        }
    }

    // Reload saved settings and reset local state unless the service is broadcasting this block
    LaunchedEffect(block.id, context) {
        streamSettings = StreamSettingsStore.load(context)
        val activeId = BroadcastStreamService.activeBlockId()
        // Example: the service is streaming block A while this screen shows block B; activeId
        // differs, so B shows the start form. The settings loaded just above stay in effect.
        if (activeId == null || activeId != block.id || BroadcastStreamService.currentState() == BroadcastStreamService.State.IDLE) {
            // Service is idle or broadcasting a different stream; reset so user can start this one
            streamingState = StreamingState.Idle
        }
    }

    // On leaving screen: do not stop service — keep streaming in background. Only stop when user taps Stop.
    DisposableEffect(Unit) {
        StreamBroadcastScreenOnDispose()
    }

    // Stops the broadcast once and leaves the screen
    fun stopAndNavigate() {
        // The top bar Stop and the body's Stop Broadcasting both call this. The flag keeps a
        // second tap from calling stop and onNavigateBack again.
        if (isStopping) return
        isStopping = true
        // The service is stopped before navigating away. The stopping flag also switches the body
        // to the "Stopping…" spinner until the screen is gone.
        BroadcastStreamService.stop(context)
        onNavigateBack()
    }

    // The back arrow calls onNavigateBack directly, so the broadcast keeps running. The text Stop
    // is enabled only while Streaming or Connecting, and not after stopping has begun.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(block.title) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, null) }
                },
                actions = {
                    TextButton(
                        onClick = { stopAndNavigate() },
                        enabled = !isStopping && (streamingState == StreamingState.Streaming || streamingState == StreamingState.Connecting)
                    ) { Text("Stop") }
                }
            )
        },
        content = StreamBroadcastScaffoldContent(
            rtmpUrl, context, permissionLauncher, block, { stopAndNavigate() },
            streamingStateHolder, errorMessageHolder, isStoppingHolder, streamSettingsHolder
        ) as @Composable (PaddingValues) -> Unit
    )
}

/**
 * The broadcast screen's scaffold content, drawn with the composer StreamBroadcastScaffoldContent
 * passes: the four holders are the screen's streaming state, error message, stopping flag and
 * settings.
 */
@Suppress("UNCHECKED_CAST")
fun streamBroadcastScaffoldContent(
    rtmpUrl: String,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<*, *>,
    block: ApiService.StreamBlock,
    stopAndNavigate: () -> Unit,
    streamingStateHolder: MutableState<*>,
    errorMessageHolder: MutableState<*>,
    isStoppingHolder: MutableState<*>,
    streamSettingsHolder: MutableState<*>,
    paddingValues: PaddingValues,
    composer: Composer,
    changed: Int
) {
    // The holders arrive star-projected and are cast back to their concrete types here. The casts
    // are unchecked, so each argument must be the holder of the matching type.
    val content = (@Composable {
        StreamBroadcastContent(
            rtmpUrl = rtmpUrl,
            context = context,
            permissionLauncher = permissionLauncher as ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
            stopAndNavigate = stopAndNavigate,
            streamingStateHolder = streamingStateHolder as MutableState<StreamingState>,
            errorMessageHolder = errorMessageHolder as MutableState<String?>,
            isStoppingHolder = isStoppingHolder as MutableState<Boolean>,
            streamSettingsHolder = streamSettingsHolder as MutableState<StreamSettings>,
            padding = paddingValues
        )
    }) as Function2<Composer, Int, Unit>
    // Runs the wrapped content with the given composer and with changed reduced to its lowest bit.
    content(composer, changed and 1)
}

/**
 * Draws the screen body from the shared holders. It writes only the settings; streaming state,
 * error and stopping flag are read here and changed elsewhere.
 */
@Composable
private fun StreamBroadcastContent(
    rtmpUrl: String,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    stopAndNavigate: () -> Unit,
    streamingStateHolder: MutableState<StreamingState>,
    errorMessageHolder: MutableState<String?>,
    isStoppingHolder: MutableState<Boolean>,
    streamSettingsHolder: MutableState<StreamSettings>,
    padding: PaddingValues
) {
    val streamingState by streamingStateHolder
    val errorMessage by errorMessageHolder
    val isStopping by isStoppingHolder
    var streamSettings by streamSettingsHolder
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // isStopping is tested first, so the spinner replaces whatever streaming state is current
        // while a stop is in progress.
        when {
            isStopping -> {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                Text("Stopping…", style = MaterialTheme.typography.bodyMedium)
            }
            streamingState == StreamingState.Idle -> {
                // Errors are shown only in the Idle branch. Permission denials and service errors
                // both reset the state to Idle, so they stay visible above the form.
                errorMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(16.dp))
                }
                Text(
                    text = "Stream quality",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(12.dp))
                // Panel edits go into the holder straight away but reach the store only when Start
                // is tapped.
                StreamSettingsPanel(
                    settings = streamSettings,
                    onSettingsChange = { streamSettings = it }
                )
                Spacer(Modifier.height(20.dp))
                // A tap saves the current settings, then requests CAMERA, plus RECORD_AUDIO when
                // includeAudio is on. For example, with audio off the array holds only CAMERA. The
                // service itself is started later, in the permission launcher's callback.
                Button(
                    onClick = {
                        if (rtmpUrl.isEmpty()) return@Button
                        StreamSettingsStore.save(context, streamSettings)
                        val perms = mutableListOf(Manifest.permission.CAMERA)
                        if (streamSettings.includeAudio) perms.add(Manifest.permission.RECORD_AUDIO)
                        permissionLauncher.launch(perms.toTypedArray())
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = rtmpUrl.isNotEmpty()
                ) {
                    Icon(Icons.Default.Videocam, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Start Broadcasting")
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Configure quality before starting",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            streamingState == StreamingState.Connecting -> {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                Text("Connecting...", style = MaterialTheme.typography.bodyMedium)
            }
            streamingState == StreamingState.Streaming -> {
                Icon(
                    Icons.Default.Videocam,
                    null,
                    modifier = Modifier.size(80.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.height(16.dp))
                Text("Streaming live!", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
                Text("Your camera is now visible on the website", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(24.dp))
                // Uses the same guarded stopAndNavigate as the top bar, so both paths stop and
                // leave in the same way.
                FilledTonalButton(
                    onClick = { stopAndNavigate() },
                    enabled = !isStopping
                ) {
                    Icon(Icons.Default.Stop, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Stop Broadcasting")
                }
            }
        }
    }
}

/**
 * Holds no state of its own. Every control passes a modified copy of settings to onSettingsChange,
 * and the caller decides where that copy is stored.
 */
@Composable
private fun StreamSettingsPanel(
    settings: StreamSettings,
    onSettingsChange: (StreamSettings) -> Unit
) {
    // CUSTOM has no radio button in either list. The resolution slider is what sets it for
    // resolution, so after a drag no resolution radio is selected.
    val resolutionPresets = listOf(
        StreamQualityPreset.LOW to "Low",
        StreamQualityPreset.BALANCED to "Balanced",
        StreamQualityPreset.HIGH to "High"
    )
    val networkPresets = listOf(
        StreamNetworkPreset.WEAK to "Weak network",
        StreamNetworkPreset.BALANCED to "Balanced",
        StreamNetworkPreset.HIGH_QUALITY to "High quality"
    )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Network profile", style = MaterialTheme.typography.bodyMedium)
        // A network radio is selected when its preset equals settings.networkPreset. A click
        // replaces fps and both bitrates with that preset's values through applyNetworkPreset.
        networkPresets.forEach { (preset, label) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                RadioButton(
                    selected = settings.networkPreset == preset,
                    onClick = { onSettingsChange(applyNetworkPreset(settings, preset)) }
                )
                Text(label)
            }
        }

        // Shows the values a network preset wrote. For example, after Balanced this reads FPS 24,
        // Video 1600 kbps, Audio 64 kbps.
        Text(
            text = "FPS ${settings.fps}  |  Video ${settings.videoBitrateKbps} kbps  |  Audio ${settings.audioBitrateKbps} kbps",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(12.dp))
        HorizontalDivider()
        Spacer(Modifier.height(12.dp))

        Text("Resolution profile", style = MaterialTheme.typography.bodyMedium)
        resolutionPresets.forEach { (preset, label) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                RadioButton(
                    selected = settings.preset == preset,
                    onClick = {
                        val targetSide = when (preset) {
                            StreamQualityPreset.LOW -> 960
                            StreamQualityPreset.BALANCED -> StreamSettingsStore.DEFAULT_MAX_SIDE
                            StreamQualityPreset.HIGH -> StreamSettingsStore.MAX_SIDE
                            StreamQualityPreset.CUSTOM -> settings.maxSidePx
                        }
                        onSettingsChange(settings.copy(preset = preset, maxSidePx = targetSide))
                    }
                )
                Text(label)
            }
        }

        Spacer(Modifier.height(8.dp))
        Text("Resolution (max side): ${settings.maxSidePx}px", style = MaterialTheme.typography.bodyMedium)
        // Any drag marks the resolution as CUSTOM. The float is truncated, then clamped to the
        // store's MIN_SIDE..MAX_SIDE; for example 1279.6 becomes 1279.
        Slider(
            value = settings.maxSidePx.toFloat(),
            onValueChange = { value ->
                onSettingsChange(
                    settings.copy(
                        preset = StreamQualityPreset.CUSTOM,
                        maxSidePx = value.toInt().coerceIn(StreamSettingsStore.MIN_SIDE, StreamSettingsStore.MAX_SIDE)
                    )
                )
            },
            valueRange = StreamSettingsStore.MIN_SIDE.toFloat()..StreamSettingsStore.MAX_SIDE.toFloat()
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("Include audio")
            // Toggling this changes which permissions Start requests and which message is shown on
            // denial.
            Switch(
                checked = settings.includeAudio,
                onCheckedChange = { onSettingsChange(settings.copy(includeAudio = it)) }
            )
        }
    }
}

/**
 * Maps a network preset to fps, video and audio bitrates; CUSTOM keeps the current three values.
 * keyFrameIntervalSec is set to 2 in every case, so choosing any preset overwrites a different
 * stored interval. For example, WEAK gives 15 fps, 700 kbps video and 32 kbps audio.
 */
private fun applyNetworkPreset(
    settings: StreamSettings,
    preset: StreamNetworkPreset
): StreamSettings {
    val (fps, videoKbps, audioKbps) = when (preset) {
        StreamNetworkPreset.WEAK -> Triple(15, 700, 32)
        StreamNetworkPreset.BALANCED -> Triple(24, 1600, 64)
        StreamNetworkPreset.HIGH_QUALITY -> Triple(30, 3000, 96)
        StreamNetworkPreset.CUSTOM -> Triple(settings.fps, settings.videoBitrateKbps, settings.audioBitrateKbps)
    }
    return settings.copy(
        networkPreset = preset,
        fps = fps,
        videoBitrateKbps = videoKbps,
        audioBitrateKbps = audioKbps,
        keyFrameIntervalSec = 2
    )
}
