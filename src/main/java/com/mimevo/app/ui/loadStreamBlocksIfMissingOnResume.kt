/*
 * Starts a stream-block load only if the given state holds no response yet.
 */
package com.mimevo.app.ui

import androidx.compose.runtime.State
import com.mimevo.app.data.api.ApiService

suspend fun loadStreamBlocksIfMissingOnResume(viewModel: AppViewModel, streamBlocksData: State<ApiService.StreamBlocksResponse?>) {
            // Once a response is present, this call does nothing.
            if (streamBlocksData.value == null) viewModel.loadStreamBlocks()
        }
