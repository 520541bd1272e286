/*
 * Turns ten click callbacks into a grid of tappable cards. Each callback is wrapped in a MenuBlock
 * with a title and an icon, the blocks are split into rows of two, and each row fills the screen
 * width inside a vertically scrolling column. The screen keeps no state of its own besides the
 * scroll position, and every tap goes straight to the matching callback, so navigation happens in
 * the caller. user and username feed only the top bar's title, and onLogout feeds only its single
 * action.
 */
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

/**
 * The main menu: the user's name over one block a feature, two to a row, each opening its screen;
 * Logout in the top bar.
 */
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
    // The list is not remembered, so it is rebuilt on every recomposition and always holds the
    // callbacks from the latest call. The order here is the order on screen: left to right, then
    // down.
    val blocks = listOf(
        MenuBlock(
            id = "flights",
            title = "Flights log",
            icon = Icons.AutoMirrored.Filled.List,
            onClick = onFlightsLogClick
        ),
        MenuBlock(
            id = "log_flight",
            title = "Log flight",
            icon = Icons.Default.Add,
            onClick = onLogFlightClick
        ),
        MenuBlock(
            id = "gallery",
            title = "Gallery",
            icon = Icons.Default.PhotoLibrary,
            onClick = onGalleryClick
        ),
        MenuBlock(
            id = "dronecast",
            title = "DroneCast",
            icon = Icons.Default.Videocam,
            onClick = onDroneCastClick
        ),
        MenuBlock(
            id = "live_streams",
            title = "Live streams",
            icon = Icons.Default.LiveTv,
            onClick = onLiveStreamsClick
        ),
        MenuBlock(
            id = "network_check",
            title = "Network check",
            icon = Icons.Default.NetworkCheck,
            onClick = onNetworkCheckClick
        ),
        MenuBlock(
            id = "reservation",
            title = "Flight reservation",
            icon = Icons.Default.EventNote,
            onClick = onFlightReservationClick
        ),
        MenuBlock(
            id = "voice_chat",
            title = "Voice chat",
            icon = Icons.Default.Mic,
            onClick = onVoiceChatClick
        ),
        MenuBlock(
            id = "profile",
            title = "Profile",
            icon = Icons.Default.Person,
            onClick = onProfileClick
        ),
        MenuBlock(
            id = "settings",
            title = "Settings",
            icon = Icons.Default.Settings,
            onClick = onSettingsClick
        )
    )
    // Scaffold passes in padding that keeps the content clear of the top bar. The Column applies
    // it before its own 12 dp and before verticalScroll, so both paddings stay fixed while the
    // cards scroll inside them.
    Scaffold(
        topBar = {
            TopAppBar(
                // The profile's name once it has loaded, else the logged-in user's, else the
                // app's name.
                title = { Text(user?.username ?: username ?: "MimeVo") },
                actions = {
                    IconButton(onClick = onLogout) {
                        // The button has no text, so screen readers announce it by the icon's
                        // "Logout" description.
                        Icon(Icons.AutoMirrored.Filled.Logout, "Logout")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // chunked(2) groups the blocks in order. The ten blocks here give five rows of two,
            // while an odd count such as nine would leave one block alone in the last row.
            blocks.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // weight(1f) on each card splits the row's width evenly between its cards, and
                    // every card is a fixed 96 dp tall whatever the length of its title.
                    row.forEach { block ->
                        Card(
                            onClick = block.onClick,
                            modifier = Modifier.weight(1f).height(96.dp)
                        ) {
                            Column(
                                modifier = Modifier.fillMaxSize().padding(12.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The icon has no description because the title under it already
                                // names the block for screen readers.
                                Icon(block.icon, null)
                                Spacer(Modifier.height(6.dp))
                                Text(block.title, style = MaterialTheme.typography.titleSmall)
                            }
                        }
                    }
                    // A last block alone keeps half the width, as in the rows above it.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
