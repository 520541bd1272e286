/*
 * Requests stream blocks from the view model only while no response is held yet.
 */
package com.mimevo.app.ui

import androidx.compose.runtime.State
import com.mimevo.app.data.api.ApiService

suspend fun loadStreamBlocksIfMissingOnEntry(viewModel: AppViewModel, streamBlocksData: State<ApiService.StreamBlocksResponse?>) {
            // Any non-null response, even an outdated one, skips the load.
            if (streamBlocksData.value == null) viewModel.loadStreamBlocks()
        }
