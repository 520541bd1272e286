/*
 * Composable lambdas for a live streams screen: a title, back and refresh icons, and a small
 * header for lazy grid content. Each is a top-level value, so every reference reuses the same
 * lambda instance.
 */
package com.mimevo.app.ui.streams

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val liveStreamsTitle: @Composable () -> Unit = {
    Text("Live Streams")
}

internal val liveStreamsBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
}

internal val liveStreamsRefreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "Refresh")
}

/**
 * The LazyGridItemScope receiver lets this be passed directly as grid item content. The label uses
 * the theme's small title style and muted on-surface color, with 4dp of padding above and below.
 */
internal val liveStreamsItemTitle: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        "Streams",
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 4.dp)
    )
}
