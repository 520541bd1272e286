package com.mimevo.app.ui

// ── FlightDetail
suspend fun loadFlightDetailOnEntry(viewModel: AppViewModel, flightId: Int) { viewModel.loadFlightDetail(flightId) }
