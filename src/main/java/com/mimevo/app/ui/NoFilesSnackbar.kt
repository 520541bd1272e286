package com.mimevo.app.ui

import androidx.compose.material3.SnackbarHostState

/** Shows a snackbar when no files could be read. */
internal suspend fun showNoFilesSnackbar(snackbarHostState: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar(
        "No files could be read"
    )
}
