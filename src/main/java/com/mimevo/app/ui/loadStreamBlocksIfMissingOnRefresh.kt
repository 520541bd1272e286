/*
 * Reloads stream blocks through the view model only when the observed response is null.
 */
package com.mimevo.app.ui

import androidx.compose.runtime.State
import com.mimevo.app.data.api.ApiService

suspend fun loadStreamBlocksIfMissingOnRefresh(viewModel: AppViewModel, streamBlocksData: State<ApiService.StreamBlocksResponse?>) {
            // The value is read once here, so only its current state decides.
            if (streamBlocksData.value == null) viewModel.loadStreamBlocks()
        }
