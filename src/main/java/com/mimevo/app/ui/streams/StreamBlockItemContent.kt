/*
 * Draws one cell of a lazy grid of stream blocks. It finds the block by index, works out whether
 * that block is the active streaming one or is blocked by another active block, and passes a
 * StreamBlockCard a tap handler. The handler is kept in the composer's remembered slot and is
 * rebuilt only when one of its inputs changes. A tap either goes to the camera or screen-share
 * callback for the active block, or puts the block into showStreamChoice.
 */
package com.mimevo.app.ui.streams

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.mimevo.app.data.api.ApiService

class StreamBlockItemContent(
    private val items: List<ApiService.StreamBlock>,
    private val activeBlockId: Int?,
    private val activeStream: ActiveStream?,
    private val onBlockTap: (ApiService.StreamBlock) -> Unit,
    private val onBlockTapScreenShare: (ApiService.StreamBlock) -> Unit,
    private val showStreamChoice: MutableState<ApiService.StreamBlock?>
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C461@19441L22:LazyGridDsl.kt#7791vq")
        // dirty starts from the caller's change flags and gains a flag for each parameter whose
        // state the caller left unknown. For example, an index that the composer reports as
        // unchanged adds 16.
        var dirty = changed
        if ((changed and 14) == 0) {
            if (composer.changed(scope)) {
                dirty = dirty or 4
            } else {
                dirty = dirty or 2
            }
        }
        if ((changed and 112) == 0) {
            if (composer.changed(index)) {
                dirty = dirty or 32
            } else {
                dirty = dirty or 16
            }
        }
        // Skips the whole cell body when the mask reports that nothing changed and the composer
        // allows skipping.
        if ((dirty and 731) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:461)")
            }
            val block = items[index]
            val itemDirty = dirty and 14
            composer.startReplaceableGroup(-893375954)
            sourceInformation(
                composer,
                "C*124@5332L684,120@5107L939:StreamBlocksScreen.kt#yrlbjq"
            )
            // With activeBlockId = 5, block 5 is streaming and block 7 is blocked. With no active
            // block, neither is true.
            val isStreamingBlock = activeBlockId != null && block.id == activeBlockId
            val isBlocked = activeBlockId != null && block.id != activeBlockId
            composer.startReplaceableGroup(-1224400529)
            sourceInformation(composer, "CC(remember):StreamBlocksScreen.kt#9igjgp")
            // Non-short-circuit "or" keeps every changed() call in slot order
            val invalid = composer.changed(isStreamingBlock) or composer.changed(activeStream) or composer.changed(
                onBlockTap
            ) or (((itemDirty and 112 xor 48) > 32 && composer.changed(block)) || (itemDirty and 48) == 32) or
                composer.changed(onBlockTapScreenShare) or composer.changed(isBlocked)
            // On first composition stored is Composer.Empty, which forces the handler to be built.
            val stored = composer.rememberedValue()

            val remembered = if (!invalid && stored !== Composer.Empty) {
                stored
            } else {
                val onTap: () -> Unit = {
                    if (isStreamingBlock) {
                        // A streaming block sends the tap to the handler that matches the active
                        // stream's kind.
                        when (activeStream) {
                            is ActiveStream.Camera -> onBlockTap(block)
                            is ActiveStream.Screen -> onBlockTapScreenShare(block)
                            null -> { /* нечего */ }
                        }
                    } else if (block.canStream && !isBlocked) {
                        // Blocked or non-streamable blocks ignore the tap. Others open the stream
                        // choice by setting the shared state.
                        showStreamChoice.value = block
                    }
                }
                composer.updateRememberedValue(onTap)
                onTap
            }
            @Suppress("UNCHECKED_CAST")
            val onTap = remembered as Function0<Unit>
            composer.endReplaceableGroup()
            StreamBlockCard(
                block,
                isStreamingBlock,
                isBlocked,
                onTap,
                composer,
                itemDirty shr 3 and 14
            )
            // Closes the group opened before the card. Every start call must stay paired with its
            // end call.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
