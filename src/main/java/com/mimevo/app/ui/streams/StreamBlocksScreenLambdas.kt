/*
 * Fixed composable lambdas for a stream blocks screen: a title, back and refresh icons, an empty
 * slot, a cancel label, and icon-plus-label contents for camera and screen buttons. Each is a
 * top-level value, so every reference reuses the same instance.
 */
package com.mimevo.app.ui.streams

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val streamBlocksTitle: @Composable () -> Unit = {
    Text("Stream Blocks")
}

internal val streamBlocksBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
}

internal val streamBlocksRefreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "Refresh")
}

/**
 * Draws nothing, for slots that must receive a composable but should stay blank.
 */
internal val streamBlocksEmpty: @Composable () -> Unit = { }

internal val streamBlocksCancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * The icon has a null content description because the adjacent text already names the action. A
 * 6dp spacer separates the two.
 */
internal val streamBlocksCameraButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Videocam, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Camera")
}

/**
 * Uses the same 18dp icon and 6dp gap as the camera content, so both buttons share a layout.
 */
internal val streamBlocksScreenButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.DesktopWindows, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Screen")
}
