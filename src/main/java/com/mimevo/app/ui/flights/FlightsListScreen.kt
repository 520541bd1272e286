/*
 * Shows the flights log. The flights, the loading flag and the show-all choice belong to the
 * caller and come in as parameters; taps and the toggle go back out as callbacks, and no state is
 * kept here. The top bar takes its title and icons from FlightsListScreenLambdas, cast from
 * Function2 to composable function types, which is what the suppression covers. Below it an admin
 * gets a switch row, and then a spinner, an empty message or the cards appear, chosen by isLoading
 * and whether the list is empty.
 */
package com.mimevo.app.ui.flights

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimevo.app.data.model.Flight

/**
 * The flights log: the user's flights (an admin may show everyone's), refresh, a new flight, and a
 * tapped flight opens its detail.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun FlightsListScreen(
    isAdmin: Boolean,
    flights: List<Flight>,
    isLoading: Boolean,
    showAll: Boolean,
    onToggleShowAll: (Boolean) -> Unit,
    onRefresh: () -> Unit,
    onAddFlight: () -> Unit,
    onBack: () -> Unit,
    onFlightClick: (Int) -> Unit
) {
    // The title and the icons are the lambdas built once in FlightsListScreenLambdas.
    Scaffold(
        topBar = {
            TopAppBar(
                title = FlightsListScreenLambdas.flightsTitle as @Composable () -> Unit,
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        content = FlightsListScreenLambdas.backIcon as @Composable () -> Unit
                    )
                },
                actions = {
                    IconButton(
                        onClick = onRefresh,
                        content = FlightsListScreenLambdas.refreshIcon as @Composable () -> Unit
                    )
                    IconButton(
                        onClick = onAddFlight,
                        content = FlightsListScreenLambdas.addFlightIcon as @Composable () -> Unit
                    )
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Only an admin may list every user's flights.
            if (isAdmin) {
                // The row handles the tap and passes the new value straight to onToggleShowAll;
                // the switch only changes once the caller passes the new showAll back.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(value = showAll, onValueChange = onToggleShowAll)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the label the remaining width and pushes the switch to the
                    // end.
                    Text("Show all users' flights", Modifier.weight(1f))
                    // A null onCheckedChange leaves the switch without taps of its own; it only
                    // mirrors showAll.
                    Switch(checked = showAll, onCheckedChange = null)
                }
            }
            // The spinner shows only for a first load; a reload keeps the list it has.
            when {
                isLoading && flights.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
                // Reached with no flights once loading is over, or before a load if isLoading is
                // still false.
                flights.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { Text("No flights yet") }
                else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    // Keyed by id, so ids must be unique: LazyColumn throws on a repeated key.
                    items(flights, key = { it.id }) { flight ->
                        Card(
                            onClick = { onFlightClick(flight.id) },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                // A flight without a drone name shows "-" in its place.
                                Text(
                                    text = "${flight.flightDate} · ${flight.droneName ?: "-"}",
                                    style = MaterialTheme.typography.titleSmall
                                )
                                // A missing duration reads as 0 min rather than "-", so a flight
                                // with no location and no duration shows "- · 0 min".
                                Text(
                                    "${flight.location ?: "-"} · ${flight.flightDuration ?: 0} min"
                                )
                                // Whose flight it is matters only when everyone's are listed.
                                if (showAll) {
                                    // A flight with a null username shows no owner line, even when
                                    // all flights are listed.
                                    flight.username?.let {
                                        Text(it, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
