/*
 * Bundles a menu entry's id, title, icon and click action.
 */
package com.mimevo.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class MenuBlock(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
