/*
 * Passes straight through to the view model's loadVoiceChannels with no other logic.
 */
package com.mimevo.app.ui

suspend fun loadVoiceChannelsOnRefresh(viewModel: AppViewModel) { viewModel.loadVoiceChannels() }
