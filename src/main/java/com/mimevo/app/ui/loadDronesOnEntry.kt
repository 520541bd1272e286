/*
 * Delegates straight to the view model's loadDrones and returns once that call returns.
 */
package com.mimevo.app.ui

suspend fun loadDronesOnEntry(viewModel: AppViewModel) { viewModel.loadDrones() }
