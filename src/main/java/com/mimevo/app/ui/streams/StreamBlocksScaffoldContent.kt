/*
 * Stores the stream-block screen's values in fields. When invoked with padding, a composer and
 * change flags, it hands all of them to streamBlocksScaffoldContent, which draws the grid.
 * StreamBlocksScreen makes one on each composition and passes it where Scaffold expects its
 * padding content lambda.
 */
package com.mimevo.app.ui.streams

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.mimevo.app.data.api.ApiService

/**
 * Holds the screen values so the scaffold content can be passed as a plain Function3. Each call
 * forwards them together with the padding, composer and change flags.
 */
class StreamBlocksScaffoldContent(
    private val enabled: Boolean,
    private val blocks: List<ApiService.StreamBlock>,
    private val activeBlockId: Int?,
    private val activeStream: ActiveStream?,
    private val onBlockTap: (ApiService.StreamBlock) -> Unit,
    private val onBlockTapScreenShare: (ApiService.StreamBlock) -> Unit,
    private val showStreamChoice: MutableState<ApiService.StreamBlock?>
) : Function3<PaddingValues, Composer, Int, Unit> {
    /**
     * changed is passed through as given. This class adds no change tracking of its own.
     */
    override fun invoke(paddingValues: PaddingValues, composer: Composer, changed: Int) {
        // showStreamChoice is passed as the state object rather than its value, so the grid gets
        // the same state the screen's dialog reads.
        return streamBlocksScaffoldContent(
            enabled = enabled,
            blocks = blocks,
            activeBlockId = activeBlockId,
            activeStream = activeStream,
            onBlockTap = onBlockTap,
            onBlockTapScreenShare = onBlockTapScreenShare,
            showStreamChoice = showStreamChoice,
            paddingValues = paddingValues,
            composer = composer,
            changed = changed
        )
    }
}
