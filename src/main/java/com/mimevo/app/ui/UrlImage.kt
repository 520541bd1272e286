/*
 * Builds upload URLs and shows a remote image. UrlImage starts with no bitmap, then fetches and
 * decodes it on the IO dispatcher in an effect keyed on the URL. Once it has a bitmap it draws a
 * cropped Image; until then it shows the description centred in a Box.
 */
package com.mimevo.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** URL of a file the server stores under uploads/. */
internal fun uploadUrl(baseUrl: String, filename: String) =
    "${baseUrl.trimEnd('/')}/uploads/$filename"

/**
 * Shows the image at [url], fetched once per URL; while loading or when it fails, its description.
 */
@Composable
internal fun UrlImage(url: String, contentDescription: String, modifier: Modifier = Modifier) {
    // Keyed on url, as the effect is, so a new URL drops the old bitmap and the description shows
    // until the new one decodes.
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) {
        bitmap = withContext(Dispatchers.IO) {
            // A failed fetch, or a file that isn't an image, leaves the description showing.
            runCatching {
                URL(url).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
            }.getOrNull()
        }
    }
    // A local copy lets the null check smart-cast; a delegated var can't be smart-cast.
    val image = bitmap
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } else {
        // The Box takes the caller's modifier, so the text fills the same space the image will.
        Box(modifier, contentAlignment = Alignment.Center) { Text(contentDescription) }
    }
}
