/*
 * Always asks the view model to load stream blocks again, with no null check.
 */
package com.mimevo.app.ui

suspend fun loadStreamBlocksOnRefresh(viewModel: AppViewModel) { viewModel.loadStreamBlocks() }
