/*
 * Draws a centered panel for starting a screen share: an optional error line above either a
 * spinner or the Start button. It keeps no state of its own. The busy flag and the error come from
 * the caller, and the tap goes back through onStart.
 */
package com.mimevo.app.ui.streams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The start panel of a screen share: busy while a request is pending, the last error, and Start.
 */
@Composable
internal fun ScreenShareScreen(
    isBusy: Boolean,
    errorMessage: String?,
    onStart: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null errorMessage draws neither the text nor the spacer below it.
        errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(16.dp))
        }
        // Start is hidden while a request is pending, so one tap starts one share.
        if (isBusy) {
            // The spinner takes the button's place, so there is nothing to tap while busy.
            CircularProgressIndicator()
        } else {
            Button(onClick = onStart) { Text("Start Screen Share") }
        }
    }
}
