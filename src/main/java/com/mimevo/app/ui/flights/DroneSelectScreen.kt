/*
 * Lists drones as tappable cards and reports the tapped one through onDroneSelected; fetching the
 * list is the caller's job, which passes it in with isLoading. Each card shows a 48 dp thumbnail,
 * whose URL uploadUrl builds from baseUrl and the drone's image name, then the name and the model
 * when there is one.
 */
package com.mimevo.app.ui.flights

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import com.mimevo.app.data.model.Drone
import com.mimevo.app.ui.UrlImage
import com.mimevo.app.ui.uploadUrl

/** The first step of logging a flight: the server's drones; the one tapped is flown. */
@Composable
fun DroneSelectScreen(
    drones: List<Drone>,
    isLoading: Boolean,
    baseUrl: String,
    onDroneSelected: (Drone) -> Unit,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Select drone") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                }
            )
        }
    ) { padding ->
        // With no drones yet the screen shows the load in progress, or that the server has none.
        if (drones.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // An empty list reads as "No drones" whenever isLoading is false, including before
                // a load has begun.
                if (isLoading) CircularProgressIndicator() else Text("No drones")
            }
            // Returns from the Scaffold content lambda only, so the list below isn't composed.
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // Keys by id, so each card keeps its state with its drone when the list changes;
            // LazyColumn throws on a repeated key.
            items(drones, key = { it.id }) { drone ->
                Card(
                    onClick = { onDroneSelected(drone) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                ) {
                    // The row centres the thumbnail and the text column vertically.
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A drone's picture, when it has one, is an upload on the server.
                        drone.image?.let {
                            // Called with the bare filename: uploadUrl trims trailing slashes off
                            // baseUrl and puts /uploads/ before the name.
                            UrlImage(
                                url = uploadUrl(baseUrl, it),
                                contentDescription = drone.name,
                                modifier = Modifier.size(48.dp)
                            )
                            // The spacer is inside the let, so a drone without a picture has no
                            // gap before its name.
                            Spacer(Modifier.width(12.dp))
                        }
                        Column {
                            Text(drone.name, style = MaterialTheme.typography.titleSmall)
                            // The model line is left out, not drawn empty, when the drone has
                            // none.
                            drone.model?.let {
                                Text(it, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}
