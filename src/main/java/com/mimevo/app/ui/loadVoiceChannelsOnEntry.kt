package com.mimevo.app.ui

// ── VoiceChannels
suspend fun loadVoiceChannelsOnEntry(viewModel: AppViewModel) { viewModel.loadVoiceChannels() }
