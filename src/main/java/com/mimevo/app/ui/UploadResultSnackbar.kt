/*
 * Reports an upload outcome on the snackbar host, suspending until the snackbar closes.
 */
package com.mimevo.app.ui

import androidx.compose.material3.SnackbarHostState
import java.io.File

/** Shows a snackbar with upload outcome: success message or error. */
internal suspend fun showUploadResultSnackbar(
    success: Boolean,
    snackbarHostState: SnackbarHostState,
    files: List<File>,
    message: String?
) {
    if (success) {
        snackbarHostState.showSnackbar(
            "Uploaded ${files.size} file(s)"
        )
    } else {
        // A null message falls back to generic text; failures also get a dismiss button.
        snackbarHostState.showSnackbar(
            message ?: "Upload failed",
            withDismissAction = true
        )
    }
}
