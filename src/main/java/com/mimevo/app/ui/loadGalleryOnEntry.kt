package com.mimevo.app.ui

// ── Gallery
suspend fun loadGalleryOnEntry(viewModel: AppViewModel) { viewModel.loadGallery() }
