/*
 * Shows the stream blocks in a two-column grid and lets the user start a camera or screen
 * broadcast on one. StreamBlocksScreen asks both broadcast services which block they hold. It
 * packs that, with the blocks and callbacks, into StreamBlocksScaffoldContent for the Scaffold,
 * and streamBlocksScaffoldContent builds the grid from per-item helpers. One MutableState, shared
 * by the grid and the dialog, names the block the stream choice is shown for; null hides it.
 * StreamBlockCard and StreamBlockCardUi draw a cell and pick its label.
 */
package com.mimevo.app.ui.streams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimevo.app.data.api.ApiService
import com.mimevo.app.service.BroadcastStreamService
import com.mimevo.app.service.ScreenShareService

/**
 * DroneCast: the stream blocks in a grid. A free block asks whether to stream the camera or the
 * screen; while one is streamed, it is marked and the others are blocked.
 */
@Composable
fun StreamBlocksScreen(
    blocks: List<ApiService.StreamBlock>?,
    isLoading: Boolean,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    onStreamClick: (ApiService.StreamBlock) -> Unit,
    onStreamScreenClick: (ApiService.StreamBlock) -> Unit
) {
    // Remembered across recompositions; it holds the block the choice dialog is open for.
    val showStreamChoice = remember { mutableStateOf<ApiService.StreamBlock?>(null) }
    // A service that is not idle owns its block; the camera broadcast is asked first.
    val cameraBlockId = BroadcastStreamService.activeBlockId()
        .takeIf { BroadcastStreamService.currentState() != BroadcastStreamService.State.IDLE }
    // If both services are busy, say the camera on block 3 and the screen on block 5,
    // activeBlockId is 3 and activeStream is Camera; with both idle, both are null.
    val screenBlockId = ScreenShareService.activeBlockId()
        .takeIf { ScreenShareService.currentState() != ScreenShareService.State.IDLE }
    val activeStream = when {
        cameraBlockId != null -> ActiveStream.Camera
        screenBlockId != null -> ActiveStream.Screen
        else -> null
    }
    // Built anew on every recomposition; enabled is false while loading, and a null blocks list
    // arrives as empty.
    val content = StreamBlocksScaffoldContent(
        enabled = !isLoading,
        blocks = blocks.orEmpty(),
        activeBlockId = cameraBlockId ?: screenBlockId,
        activeStream = activeStream,
        onBlockTap = onStreamClick,
        onBlockTapScreenShare = onStreamScreenClick,
        showStreamChoice = showStreamChoice
    )
    // content is a plain Function3 of padding, composer and flags, cast to the composable padding
    // lambda that Scaffold takes.
    Scaffold(
        topBar = {
            TopAppBar(
                title = streamBlocksTitle,
                navigationIcon = { IconButton(onClick = onBack, content = streamBlocksBackIcon) },
                actions = { IconButton(onClick = onRefresh, content = streamBlocksRefreshIcon) }
            )
        },
        bottomBar = streamBlocksEmpty,
        content = content as @Composable (PaddingValues) -> Unit
    )

    // Composed after the Scaffold, and only while a block is chosen. A dismiss outside the dialog,
    // Cancel and both stream buttons all set the state back to null.
    showStreamChoice.value?.let { block ->
        AlertDialog(
            onDismissRequest = { showStreamChoice.value = null },
            title = { Text(block.title) },
            text = { Text("What do you want to stream?") },
            confirmButton = {
                // The dialog is closed first, so it isn't showing when Back returns to the grid.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Camera closes the dialog and then calls onStreamClick, the callback the grid
                    // gets as onBlockTap; Screen does the same with onStreamScreenClick.
                    Button(
                        onClick = { showStreamChoice.value = null; onStreamClick(block) },
                        content = streamBlocksCameraButtonContent
                    )
                    Button(
                        onClick = { showStreamChoice.value = null; onStreamScreenClick(block) },
                        content = streamBlocksScreenButtonContent
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showStreamChoice.value = null },
                    content = streamBlocksCancelButtonText
                )
            }
        )
    }
}

/**
 * The grid of stream blocks inside the Scaffold, drawn with the composer
 * StreamBlocksScaffoldContent passes.
 */
@Suppress("UNCHECKED_CAST")
fun streamBlocksScaffoldContent(
    enabled: Boolean,
    blocks: List<ApiService.StreamBlock>,
    activeBlockId: Int?,
    activeStream: ActiveStream?,
    onBlockTap: (ApiService.StreamBlock) -> Unit,
    onBlockTapScreenShare: (ApiService.StreamBlock) -> Unit,
    showStreamChoice: MutableState<ApiService.StreamBlock?>,
    paddingValues: PaddingValues,
    composer: Composer,
    changed: Int
) {
    // The grid is written as a @Composable lambda and cast to a Function2 of composer and flags,
    // so this plain function can run it with the composer it is given.
    val content = (@Composable {
        Box(Modifier.fillMaxSize().padding(paddingValues)) {
            // The spinner shows only for a first load; a reload keeps the blocks it has.
            if (!enabled && blocks.isEmpty()) {
                // Loading with no blocks shows the spinner, and not loading with no blocks shows
                // the text. Any blocks show the grid, whether loading or not.
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else if (blocks.isEmpty()) {
                Text("No stream blocks", Modifier.align(Alignment.Center))
            } else {
                // With two fixed columns, five blocks fill rows of two, two and one.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize().padding(8.dp)
                ) {
                    // All four helpers get the same blocks list, so they agree on which block sits
                    // at each index. The key reads the block id, so each id must appear once.
                    items(
                        count = blocks.size,
                        key = StreamBlockItemKey(key = { it.id }, items = blocks),
                        // Every block takes one cell, two to a row.
                        span = StreamBlockItemSpan(
                            span = { _: LazyGridItemSpanScope, _: ApiService.StreamBlock ->
                                GridItemSpan(1)
                            },
                            items = blocks
                        ),
                        contentType = StreamBlockItemContentType(
                            contentType = StreamBlockItemNoContentType,
                            items = blocks
                        ),
                        itemContent = StreamBlockItemContent(
                            items = blocks,
                            activeBlockId = activeBlockId,
                            activeStream = activeStream,
                            onBlockTap = onBlockTap,
                            onBlockTapScreenShare = onBlockTapScreenShare,
                            showStreamChoice = showStreamChoice
                        ) as @Composable LazyGridItemScope.(Int) -> Unit
                    )
                }
            }
        }
    }) as Function2<Composer, Int, Unit>
    content(composer, changed and 1)
}

/**
 * Draws one cell: a Card that refuses taps when blocked and shows the title above a status label.
 */
@Composable
private fun StreamBlockCardUi(
    block: ApiService.StreamBlock,
    isStreamingBlock: Boolean,
    isBlocked: Boolean,
    onTap: () -> Unit
) {
    Card(
        onClick = onTap,
        enabled = !isBlocked,
        modifier = Modifier.padding(4.dp)
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(block.title, style = MaterialTheme.typography.titleSmall)
            // The first match wins: the block being streamed says so even though it is live too.
            Text(
                text = when {
                    // A live, streamable block that is neither streamed nor blocked reads Live;
                    // the same block under a running broadcast reads Streaming. A block with
                    // canStream false reads View only, live or not, unless it is streamed or
                    // blocked. A streamable block with isLive false or null reads Free.
                    isStreamingBlock -> "Streaming"
                    isBlocked -> "Blocked"
                    !block.canStream -> "View only"
                    block.isLive == true -> "Live"
                    else -> "Free"
                },
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** A stream block cell, drawn with the composer StreamBlockItemContent passes. */
fun StreamBlockCard(
    block: ApiService.StreamBlock,
    isStreamingBlock: Boolean,
    isBlocked: Boolean,
    onTap: () -> Unit,
    composer: Composer,
    changed: Int
) {
    // Wraps one card the same way streamBlocksScaffoldContent wraps the grid, so a plain function
    // can compose it with the composer and flags it receives.
    @Suppress("UNCHECKED_CAST")
    val content = (@Composable {
        StreamBlockCardUi(
            block = block,
            isStreamingBlock = isStreamingBlock,
            isBlocked = isBlocked,
            onTap = onTap
        )
    }) as Function2<Composer, Int, Unit>
    content(composer, changed and 1)
}
