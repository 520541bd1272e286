/*
 * Keeps the gallery screen's fixed pieces of UI as composable lambda values on one object: the
 * title, the back, refresh and upload icons, an uploading panel with a spinner, three labels with
 * matching check icons, and a Close label. None of them takes a parameter or reads screen state,
 * so each always draws the same thing and can be handed as it is to any slot of matching type.
 */
package com.mimevo.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lambda-property cache for the gallery screen.
internal object GalleryScreenLambdas {
    /**
     * Each lambda is built once when this object initializes, so every caller gets the same
     * instance on every recomposition.
     */
    internal val galleryTitle: @Composable () -> Unit =
        @Composable {
            // A fixed literal rather than a string resource, so it reads the same in every locale.
            Text("Gallery")
        }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so it still points backward.
     */
    internal val backIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }

    internal val refreshIcon: @Composable () -> Unit =
        @Composable {
            // This draws the icon only and has no click handling of its own; the action belongs to
            // whatever wraps it.
            Icon(Icons.Default.Refresh, contentDescription = "Refresh")
        }

    internal val uploadPhotoOrVideoIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Default.AddPhotoAlternate, contentDescription = "Upload photo or video")
        }

    internal val uploadIcon: @Composable () -> Unit =
        @Composable {
            // Same image as uploadPhotoOrVideoIcon; only the spoken description differs.
            Icon(Icons.Default.AddPhotoAlternate, contentDescription = "Upload")
        }

    /**
     * The ColumnScope receiver means this can only be passed to a slot that expects column
     * content.
     */
    internal val uploadingContent: @Composable (ColumnScope.() -> Unit) =
        @Composable {
            // The inner Column centers the spinner and the caption on each other and pads them by
            // 32 dp on every side, inside whatever column slot receives this lambda.
            Column(
                Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // An indeterminate spinner, since no progress value is given.
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                // bodyLarge is read from the MaterialTheme in effect where the lambda is composed,
                // so the caption follows that theme.
                Text("Uploading…", style = MaterialTheme.typography.bodyLarge)
            }
        }

    /**
     * allLabel, photosLabel and videosLabel are plain fixed texts, each paired by name with its
     * own check icon, though the three icons draw the same thing.
     */
    internal val allLabel: @Composable () -> Unit =
        @Composable {
            Text("All")
        }

    /**
     * At 18 dp the check is smaller than the 24 dp default icon size, so it sits beside a text
     * label.
     */
    internal val checkIcon: @Composable () -> Unit =
        @Composable {
            // A null contentDescription makes accessibility services skip the icon, so the label
            // beside it carries the meaning.
            Icon(Icons.Default.Check, contentDescription = null, Modifier.size(18.dp))
        }

    internal val photosLabel: @Composable () -> Unit =
        @Composable {
            Text("Photos")
        }

    /**
     * Draws exactly what checkIcon draws, as a separate value.
     */
    internal val photosCheckIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Default.Check, contentDescription = null, Modifier.size(18.dp))
        }

    internal val videosLabel: @Composable () -> Unit =
        @Composable {
            Text("Videos")
        }

    internal val videosCheckIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Default.Check, contentDescription = null, Modifier.size(18.dp))
        }

    /**
     * The RowScope receiver ties this label to slots that lay out content in a row.
     */
    internal val closeLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            // The body calls nothing from RowScope; the receiver is there only to match the slot's
            // type.
            Text("Close")
        }
}
