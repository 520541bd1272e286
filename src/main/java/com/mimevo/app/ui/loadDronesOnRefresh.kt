/*
 * Calls the view model's loadDrones with no condition or extra handling.
 */
package com.mimevo.app.ui

suspend fun loadDronesOnRefresh(viewModel: AppViewModel) { viewModel.loadDrones() }
