/*
 * Renders one flight's detail supplied by the caller: labelled fields that skip missing values,
 * the attached files, and a map. Image files load through UrlImage from their upload URL. The map
 * is a bundled asset page in a WebView, whose client, MapDetailClient, is given the flight's
 * coordinates and map data when the view is created.
 */
package com.mimevo.app.ui.flights

import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.ui.viewinterop.AndroidView
import com.mimevo.app.data.model.FlightDetail
import com.mimevo.app.ui.UrlImage
import com.mimevo.app.ui.uploadUrl

/** A flight's detail: its fields, its files (images shown from the server) and its map. */
@Composable
fun FlightDetailScreen(
    detail: FlightDetail?,
    isLoading: Boolean,
    baseUrl: String,
    onBack: () -> Unit
) {
    // The title falls back to plain "Flight" until the detail arrives.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail?.let { "Flight ${it.flightDate}" } ?: "Flight") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                }
            )
        }
    ) { padding ->
        // Without a detail the screen shows the load in progress, or that the flight wasn't found.
        if (detail == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // A null detail with isLoading false reads as not found, including before any load
                // begins.
                if (isLoading) CircularProgressIndicator() else Text("Flight not found")
            }
            // Leaves the Scaffold content lambda only, so nothing below composes without a detail.
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Pairs of a label and optional text. With neither drone name nor model the joined
            // text is empty rather than null, and the blank check below still drops it.
            listOf(
                "Pilot" to detail.username,
                "Drone" to listOfNotNull(detail.droneName, detail.droneModel).joinToString(" · "),
                "Date" to detail.flightDate,
                "Duration" to detail.flightDuration?.let { "$it min" },
                "Location" to detail.location,
                "Coordinates" to if (detail.latitude != null && detail.longitude != null) {
                    "${detail.latitude}, ${detail.longitude}"
                } else {
                    // Coordinates show only when both exist; a latitude without a longitude shows
                    // nothing.
                    null
                },
                "Weather" to detail.weatherConditions,
                "Wind" to detail.wind,
                "Notes" to detail.notes
            ).forEach { (label, value) ->
                // A field the flight doesn't have is left out rather than shown empty.
                if (!value.isNullOrBlank()) Text("$label: $value")
            }
            Text(
                text = "Files (${detail.files.size})",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 16.dp)
            )
            // filename builds the URL; originalName, when present, is only the caption.
            detail.files.forEach { file ->
                val name = file.originalName ?: file.filename
                // Images are shown; other files (videos, tracks) by their name only.
                if (file.isImage) {
                    // Each image is cropped to the full width and 200 dp of height.
                    UrlImage(
                        url = uploadUrl(baseUrl, file.filename),
                        contentDescription = name,
                        modifier = Modifier.fillMaxWidth().height(200.dp).padding(vertical = 4.dp)
                    )
                } else {
                    Text(name)
                }
            }
            Text(
                text = "Map",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 16.dp)
            )
            // factory runs only when the view is first created and there is no update block, so
            // the WebView keeps the coordinates and map data of the detail it was created with.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // The map page is scripted: MapDetailClient hands it the flight's point and
                        // drawings once it has loaded.
                        settings.javaScriptEnabled = true
                        // Assigned before loadUrl, so the client is in place for the page's load
                        // events.
                        webViewClient = MapDetailClient(
                            lat = detail.latitude,
                            lng = detail.longitude,
                            mapData = detail.mapData
                        )
                        loadUrl("file:///android_asset/map/map.html")
                    }
                },
                modifier = Modifier.fillMaxWidth().height(300.dp)
            )
        }
    }
}
