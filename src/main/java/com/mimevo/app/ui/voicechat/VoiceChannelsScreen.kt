/*
 * Draws the voice channel list under a top bar with back and refresh actions. The screen holds no
 * state of its own: the caller owns the list and the loading flag, and decides what a tap, a
 * refresh or back does.
 */
package com.mimevo.app.ui.voicechat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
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

/** The voice channels with their member counts; a tapped channel opens its room. */
@Composable
fun VoiceChannelsScreen(
    channels: List<ApiService.VoiceChannel>,
    isLoading: Boolean,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    onChannelClick: (ApiService.VoiceChannel) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Voice channels") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The second argument is the content description, which accessibility
                        // services and the semantics tree read.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, "Refresh") }
                }
            )
        }
    ) { padding ->
        // With no channels yet the screen shows the load in progress, or that there are none.
        if (channels.isEmpty()) {
            // Only the Scaffold's padding is applied here, so the message centres in the area
            // below the top bar.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // The spinner shows only while the list is empty; a refresh over channels already
                // shown draws no spinner.
                if (isLoading) CircularProgressIndicator() else Text("No voice channels")
            }
            // Leaving the content lambda here skips the LazyColumn, so an empty list never builds
            // an empty scroll area.
            return@Scaffold
        }
        // Scaffold padding comes first so rows clear the top bar, then the 16 dp side margin.
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // Keyed by channel id so a row keeps its composition when a refresh reorders the list;
            // LazyColumn requires these keys to be unique.
            items(channels, key = { it.id }) { channel ->
                Card(
                    onClick = { onChannelClick(channel) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(channel.name, style = MaterialTheme.typography.titleSmall)
                        // A null description adds no line or gap, leaving only the name and the
                        // count.
                        channel.description?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall)
                        }
                        // The count comes with the list, so it is as fresh as the last refresh.
                        Text(
                            text = "${channel.memberCount} in channel",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
