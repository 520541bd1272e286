/*
 * Shows a ProfileResponse that the caller has already fetched; this screen loads nothing and keeps
 * no state besides the scroll position. A null profile gives a centered spinner or a message,
 * chosen by isLoading. A present profile is drawn top to bottom as account lines, stats, drones
 * and tappable flight cards. A tap on a card hands that flight's id to onFlightClick, and the back
 * arrow calls onBack, so navigation is left to the caller.
 */
package com.mimevo.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimevo.app.data.api.ApiService

/**
 * The user's profile: account, flight stats, drones used and flights; a flight opens its detail.
 */
@Composable
fun ProfileScreen(
    profile: ApiService.ProfileResponse?,
    isLoading: Boolean,
    onBack: () -> Unit,
    onFlightClick: (Int) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profile") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                }
            )
        }
    ) { padding ->
        // Without a profile the screen shows the load in progress, or that it couldn't be had.
        if (profile == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // isLoading matters only here: once a profile is present, a reload in progress
                // shows nothing on this screen.
                if (isLoading) CircularProgressIndicator() else Text("Profile not available")
            }
            // Ending the lambda early keeps the Column below from composing, and it lets profile
            // be used as non-null after this point.
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text(profile.user.username, style = MaterialTheme.typography.headlineSmall)
            Text("Role: ${profile.user.role}")
            // With no email, the line is left out entirely rather than shown as a dash.
            profile.user.email?.let { Text(it) }
            Text(
                text = "Stats",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 16.dp)
            )
            // The server computes the figures; without flights there is no first or last date.
            Text("Flights: ${profile.stats.totalFlights}")
            // Shown as received, with no formatting here.
            Text("Total time: ${profile.stats.totalTimeFormatted}")
            Text("First flight: ${profile.stats.firstFlight ?: "-"}")
            Text("Last flight: ${profile.stats.lastFlight ?: "-"}")
            Text(
                text = "Drones used",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 16.dp)
            )
            // An empty list leaves the heading with nothing under it; the same holds for the
            // flights below.
            profile.drones_used.forEach { drone ->
                Text(
                    "${drone.displayName}: ${drone.flightCount} flights, ${drone.totalMinutes} min"
                )
            }
            Text(
                text = "Flights",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 16.dp)
            )
            // Each card's lambda captures its own flight's id, so a tap reports the card that was
            // tapped.
            profile.flights.forEach { flight ->
                Card(
                    onClick = { onFlightClick(flight.id) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text("${flight.flightDate} · ${flight.droneName ?: "-"}")
                        // A missing duration shows as 0 min, which reads the same as a zero-length
                        // flight; a missing location shows as a dash.
                        Text(
                            text = "${flight.location ?: "-"} · ${flight.flightDuration ?: 0} min",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
