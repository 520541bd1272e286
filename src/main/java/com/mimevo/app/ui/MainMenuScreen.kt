package com.mimevo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimevo.app.data.api.ApiService

@Composable
fun MainMenuScreen(
    user: ApiService.ProfileUser?,
    username: String?,
    onProfileClick: () -> Unit,
    onLogout: () -> Unit,
    onFlightsLogClick: () -> Unit,
    onLogFlightClick: () -> Unit,
    onGalleryClick: () -> Unit,
    onDroneCastClick: () -> Unit,
    onLiveStreamsClick: () -> Unit,
    onNetworkCheckClick: () -> Unit,
    onFlightReservationClick: () -> Unit,
    onVoiceChatClick: () -> Unit,
    onSettingsClick: () -> Unit
) {
    val blocks = listOf(
        MenuBlock("flights", "Flights log", Icons.AutoMirrored.Filled.List, onFlightsLogClick),
        MenuBlock("log_flight", "Log flight", Icons.Default.Add, onLogFlightClick),
        MenuBlock("gallery", "Gallery", Icons.Default.PhotoLibrary, onGalleryClick),
        MenuBlock("dronecast", "DroneCast", Icons.Default.Videocam, onDroneCastClick),
        MenuBlock("live_streams", "Live streams", Icons.Default.LiveTv, onLiveStreamsClick),
        MenuBlock("network_check", "Network check", Icons.Default.NetworkCheck, onNetworkCheckClick),
        MenuBlock("reservation", "Flight reservation", Icons.Default.EventNote, onFlightReservationClick),
        MenuBlock("voice_chat", "Voice chat", Icons.Default.Mic, onVoiceChatClick),
        MenuBlock("profile", "Profile", Icons.Default.Person, onProfileClick),
        MenuBlock("settings", "Settings", Icons.Default.Settings, onSettingsClick)
    )
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(user?.username ?: username ?: "MimeVo") },
                actions = { IconButton(onClick = onLogout) { Icon(Icons.AutoMirrored.Filled.Logout, "Logout") } }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(12.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            blocks.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { block ->
                        Card(onClick = block.onClick, modifier = Modifier.weight(1f).height(96.dp)) {
                            Column(
                                Modifier.fillMaxSize().padding(12.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(block.icon, null)
                                Spacer(Modifier.height(6.dp))
                                Text(block.title, style = MaterialTheme.typography.titleSmall)
                            }
                        }
                    }
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
