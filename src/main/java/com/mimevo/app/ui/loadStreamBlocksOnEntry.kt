/*
 * Calls loadStreamBlocks every time, even when a response is already held.
 */
package com.mimevo.app.ui

suspend fun loadStreamBlocksOnEntry(viewModel: AppViewModel) { viewModel.loadStreamBlocks() }
