/*
 * Edits the server address in a local copy and hands it to onBaseUrlChange only when Save is
 * pressed; storing it is left to the caller. A saved flag, set by Save and cleared by any edit,
 * decides whether the Saved line shows.
 */
package com.mimevo.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.dp

/** Settings: the server's address, saved through [onBaseUrlChange]. */
@Composable
fun SettingsScreen(baseUrl: String, onBaseUrlChange: (String) -> Unit, onBack: () -> Unit) {
    // remember without a key reads baseUrl only on the first composition, so a later baseUrl from
    // the caller does not replace what is in the field.
    var url by remember { mutableStateOf(baseUrl) }
    // This starts false, so Saved is hidden on entry even though the field holds the stored
    // address.
    var saved by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // An edit clears "Saved", so it shows only while the field holds what was saved.
            OutlinedTextField(
                value = url,
                onValueChange = { url = it; saved = false },
                label = { Text("Server address") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            // The text is passed on as typed, with no trimming or checking. Each press calls
            // onBaseUrlChange again, even when nothing has changed.
            Button(
                onClick = { onBaseUrlChange(url); saved = true },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save") }
            if (saved) Text("Saved")
        }
    }
}
