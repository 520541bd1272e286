/*
 * Collects a flight log for one drone and hands it, with the map's state, to onSubmit. The fields
 * are local Compose state, and picked URIs go through copyPickedToCache, whose returned Files are
 * added to a list. Once its page has loaded, FlightMapView supplies a getter that answers with
 * MapData through a callback. On Save the button asks that getter, and submit() builds the call
 * from the fields and the answer, or with no map at all when there is no getter yet. onSubmit's
 * callback ends submitting and then either moves on or shows the error.
 */
package com.mimevo.app.ui.flights

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mimevo.app.data.model.Drone
import com.mimevo.app.ui.copyPickedToCache
import java.io.File
import java.time.LocalDate

/**
 * Logs a flight of [drone]: its date, duration, place, weather and notes, picked images and the
 * map. The files are uploaded before the flight is created.
 */
@Composable
fun AddFlightScreen(
    drone: Drone,
    onSubmit: (
        drone: Drone,
        date: String,
        duration: Int?,
        location: String?,
        latitude: Double?,
        longitude: Double?,
        weather: String?,
        wind: String?,
        notes: String?,
        images: List<File>,
        mapData: String?,
        callback: (Boolean, String?) -> Unit
    ) -> Unit,
    onFlightLogged: () -> Unit
) {
    val context = LocalContext.current
    // Starts at today as LocalDate.toString writes it, year-month-day; the field is free text and
    // is sent trimmed, with no check.
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var duration by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    var weather by remember { mutableStateOf("") }
    var wind by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // A List replaced on each change, so the new reference is what triggers recomposition of the
    // file names below.
    var images by remember { mutableStateOf<List<File>>(emptyList()) }
    var isSubmitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set by FlightMapView once its page has loaded: asks the page for its current MapData.
    var getMapData by remember { mutableStateOf<(((MapData?) -> Unit) -> Unit)?>(null) }

    // Each pick adds to the images already chosen.
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        images = images + copyPickedToCache(context, uris)
    }

    // Runs either from the getter's callback or directly from the tap, so it may run after the
    // click handler has returned. The map's latitude and longitude go with the flight even when
    // the typed location is used.
    fun submit(map: MapData?) {
        // A function type takes no named arguments: these follow onSubmit's parameters in order.
        // Blank text fields are sent as null; a blank location takes the map's.
        onSubmit(
            drone,
            date.trim(),
            duration.trim().toIntOrNull(),
            location.trim().ifBlank { map?.location },
            map?.latitude,
            map?.longitude,
            weather.trim().ifBlank { null },
            wind.trim().ifBlank { null },
            notes.trim().ifBlank { null },
            images,
            map?.mapDataJson
        ) { success, message ->
            isSubmitting = false
            // isSubmitting is reset in both branches, so after a failure Save is enabled again and
            // the form keeps what was typed.
            if (success) onFlightLogged() else error = message ?: "Flight log failed"
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Log flight · ${drone.name}") }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // The only required field: Save stays disabled while it is blank.
            OutlinedTextField(
                value = date,
                onValueChange = { date = it },
                label = { Text("Date") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Free text, parsed with toIntOrNull after trimming: " 45 " sends 45, while "45m" or
            // "1.5" sends null instead of raising an error.
            OutlinedTextField(
                value = duration,
                onValueChange = { duration = it },
                label = { Text("Duration (minutes)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = location,
                onValueChange = { location = it },
                label = { Text("Location") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = weather,
                onValueChange = { weather = it },
                label = { Text("Weather") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = wind,
                onValueChange = { wind = it },
                label = { Text("Wind") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Unlike the fields above it isn't singleLine, so notes can span several lines.
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                label = { Text("Notes") },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = { picker.launch("image/*") }) { Text("Add images") }
            // Only the names of the returned Files are listed, in the order they were picked.
            images.forEach { Text(it.name, style = MaterialTheme.typography.bodySmall) }
            Spacer(Modifier.height(8.dp))
            // Through these two callbacks the map feeds the form: one hands over the getter Save
            // will call, the other a place name for the location field.
            FlightMapView(
                onGetMapDataReady = { getter -> getMapData = getter },
                // A place found on the map fills the location only while the field is empty.
                onLocationSet = { if (location.isBlank()) location = it }
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // isSubmitting is set before the map is asked, so the button stays disabled through
            // the map page's reply as well as the server's.
            Button(
                onClick = {
                    isSubmitting = true
                    error = null
                    // Before the map page has loaded there is no getter, and the flight goes
                    // without map data.
                    getMapData?.invoke { submit(it) } ?: submit(null)
                },
                enabled = !isSubmitting && date.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) {
                if (isSubmitting) {
                    CircularProgressIndicator(Modifier.height(20.dp))
                } else {
                    Text("Save flight")
                }
            }
        }
    }
}
