/*
 * Shows a 16:9 player above a two-column grid of the blocks that have something to play. Tapping a
 * card stores that block in remembered state, and the player then loads the URL that
 * buildStreamPlaybackUrl makes from the block and baseUrl. The blocks, the loading flag, refresh
 * and back all come from the caller; the selection is the only state kept here.
 */
package com.mimevo.app.ui.streams

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimevo.app.data.api.ApiService

/**
 * The live streams: a player over the grid of stream blocks; a tapped block plays in it.
 */
@Composable
fun LiveStreamsScreen(
    blocks: List<ApiService.StreamBlock>?,
    isLoading: Boolean,
    baseUrl: String,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {
    // Null until the first tap, so loadUrl starts as null; each later tap replaces the selection.
    var selected by remember { mutableStateOf<ApiService.StreamBlock?>(null) }
    // Only a block with a stream name or URL can be played; the others aren't listed.
    val watchable = blocks.orEmpty().filter {
        // A block with a blank streamName but a non-blank streamUrl is kept, for example, while
        // one with both null or blank is dropped.
        !it.streamName.isNullOrBlank() || !it.streamUrl.isNullOrBlank()
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = liveStreamsTitle,
                navigationIcon = { IconButton(onClick = onBack, content = liveStreamsBackIcon) },
                actions = { IconButton(onClick = onRefresh, content = liveStreamsRefreshIcon) }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Nothing plays until a block is tapped.
            StreamPlayer(
                loadUrl = selected?.let { buildStreamPlaybackUrl(it, baseUrl) },
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
            )
            // The spinner needs both loading and no list yet, so a refresh while blocks are
            // present shows no spinner.
            if (isLoading && blocks == null) CircularProgressIndicator(Modifier.padding(16.dp))
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)
            ) {
                // The heading spans the whole row.
                item(span = { GridItemSpan(maxLineSpan) }, content = liveStreamsItemTitle)
                // Cards are keyed by block id, so each id must appear once; the grid throws on a
                // duplicate key.
                items(watchable, key = { it.id }) { block ->
                    Card(onClick = { selected = block }, modifier = Modifier.padding(4.dp)) {
                        Column(Modifier.padding(12.dp)) {
                            Text(block.title, style = MaterialTheme.typography.titleSmall)
                            // isLive is compared with true, so a null isLive shows as Offline.
                            Text(
                                text = if (block.isLive == true) "● Live" else "Offline",
                                color = if (block.isLive == true) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
