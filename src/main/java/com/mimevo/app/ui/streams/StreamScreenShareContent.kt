/*
 * Renders the screen-share screen and drives a two-step consent flow: notification permission
 * first, then the system screen-capture prompt. The caller owns the four MutableState values and
 * both launchers, so launcher results are handled outside this function. This function only reads
 * and sets that state. isPending acts as the guard that keeps one request in flight at a time. The
 * rationale dialog and the start button both relaunch requests through the same launchers.
 */
package com.mimevo.app.ui.streams

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

@Composable
internal fun streamScreenShareContent(
        text: String,
        context: Context,
        permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
        projectionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        projectionManager: MediaProjectionManager,
        onStop: () -> Unit,
        showRationale: androidx.compose.runtime.MutableState<Boolean>,
        isPending: androidx.compose.runtime.MutableState<Boolean>,
        errorMessage: androidx.compose.runtime.MutableState<String?>,
        hasPermission: androidx.compose.runtime.MutableState<Boolean>,
        innerPadding: PaddingValues
) {
    // Request the notification permission once nothing else is pending.
    LaunchedEffect(hasPermission.value, isPending.value) {
        // The effect restarts whenever either key changes. It launches only when permission is
        // missing and nothing is pending. Setting isPending before launching makes the restarted
        // effect skip, so the request is not fired twice. Example: false/false launches, and the
        // next run sees false/true and does nothing.
        if (!hasPermission.value && !isPending.value) {
            // If either key changes during this wait, LaunchedEffect cancels the coroutine and
            // this launch is dropped.
            delay(50)
            isPending.value = true
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The empty onDismissRequest ignores outside taps and back presses. The user must pick Allow,
    // which requests again, or Cancel, which calls onStop.
    if (showRationale.value) {
        AlertDialog(
                onDismissRequest = {},
                title = { Text("Notification Permission Required") },
                text = {
                    Text("Screen sharing needs notification permission to show a visible foreground service.")
                },
                confirmButton = {
                    TextButton(
                            onClick = {
                                showRationale.value = false
                                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                    ) { Text("Allow") }
                },
                dismissButton = { TextButton(onClick = onStop) { Text("Cancel") } }
        )
    }

    // isBusy needs both flags, so a pending notification request alone does not show busy. onStart
    // clears the old error and marks the request pending before opening the capture intent.
    ScreenShareScreen(
            isBusy = hasPermission.value && isPending.value,
            errorMessage = errorMessage.value,
            onStart = {
                errorMessage.value = null
                isPending.value = true
                projectionLauncher.launch(projectionManager.createScreenCaptureIntent())
            },
            modifier = Modifier.fillMaxSize().padding(innerPadding)
    )
}
