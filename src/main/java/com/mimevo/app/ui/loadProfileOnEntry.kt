package com.mimevo.app.ui

// ── Profile
suspend fun loadProfileOnEntry(viewModel: AppViewModel) { viewModel.loadProfile() }
