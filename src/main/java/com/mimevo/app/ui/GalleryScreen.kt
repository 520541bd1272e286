/*
 * Draws the gallery. GalleryScreen holds the screen's own state: the selected item, a snackbar
 * host and the document picker. It builds body, the filter chips and upload button above the list,
 * and restartGalleryScreen draws the top bar with the counts and then body. The list, from
 * galleryScaffoldContent, groups media by flight and date into rows of three, each row drawn by
 * GalleryScreenRowItems with GalleryCard. Picked files are copied to the cache and handed to
 * onUpload, whose answer comes back as a snackbar; setting selectedMedia opens the viewer.
 */
package com.mimevo.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mimevo.app.data.api.ApiService
import java.io.File
import kotlinx.coroutines.launch

// Shown while nothing has loaded yet, so the screen draws its empty state rather than waiting.
private val noGallery = ApiService.GalleryResponse(
    stats = ApiService.GalleryStats(
        totalMedia = 0,
        totalImages = 0,
        totalVideos = 0,
        flightsWithMedia = 0
    ),
    media = emptyList()
)

/** Filter values the server's api/gallery.php filters on; "all" sends none. */
private val galleryFilters = listOf(
    Triple(
        first = "all",
        second = GalleryScreenLambdas.allLabel,
        third = GalleryScreenLambdas.checkIcon
    ),
    Triple(
        first = "images",
        second = GalleryScreenLambdas.photosLabel,
        third = GalleryScreenLambdas.photosCheckIcon
    ),
    Triple(
        first = "videos",
        second = GalleryScreenLambdas.videosLabel,
        third = GalleryScreenLambdas.videosCheckIcon
    )
)

/**
 * The gallery: the media of the user's flights and uploads grouped by flight, a filter, a viewer
 * for a tapped item, and upload of picked photos and videos.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun GalleryScreen(
    groups: ApiService.GalleryResponse?,
    isLoading: Boolean,
    isUploading: Boolean,
    baseUrl: String,
    currentFilter: String,
    onFilterChange: (String) -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onUpload: (List<File>, (Boolean, String?) -> Unit) -> Unit
) {
    // Needed to copy the picked documents into the cache.
    val context = LocalContext.current
    // Tied to this screen's composition; the snackbar helpers run in coroutines launched from it.
    val scope = rememberCoroutineScope()
    // Remembered, so the same host, and any snackbar on it, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // Null means no viewer; either of the viewer's dismiss paths clears it.
    val selectedMedia = remember { mutableStateOf<ApiService.GalleryMedia?>(null) }
    val response = groups ?: noGallery
    // Decided by the media list, not by the stats counts.
    val isEmpty = response.media.isEmpty()

    // Registered once for the screen; its callback runs when the picker returns.
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri> ->
        // A cancelled picker returns no Uris and shows nothing.
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        val files = copyPickedToCache(context, uris)
        // Picked files that can't be read (or are too large) are left out; with none left there is
        // nothing to upload.
        if (files.isEmpty()) {
            // Nothing is uploaded then; only the no-files snackbar is shown.
            scope.launch { showNoFilesSnackbar(snackbarHostState) }
        } else {
            // files goes both to onUpload and to the result snackbar, which also gets the success
            // flag and the optional message.
            onUpload(files) { success, message ->
                scope.launch {
                    showUploadResultSnackbar(
                        success = success,
                        snackbarHostState = snackbarHostState,
                        files = files,
                        message = message
                    )
                }
            }
        }
    }
    // Shared by the row's upload button and the floating button; only images and videos can be
    // picked.
    val pick = { picker.launch(arrayOf("image/*", "video/*")) }

    // Given to restartGalleryScreen as its content, so it is drawn under the top bar.
    val body = @Composable {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each chip comes from one of galleryFilters' triples: the value sent, the label
                // and the check icon.
                galleryFilters.forEach { (value, label, check) ->
                    val selected = currentFilter == value
                    // The check icon shows only on the chip whose value equals currentFilter; a
                    // tap sends that value, even when it is already selected.
                    FilterChip(
                        selected = selected,
                        onClick = { onFilterChange(value) },
                        label = label,
                        leadingIcon = if (selected) check else null,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
                // The upload icon sits after the chips in the same row.
                IconButton(onClick = pick, content = GalleryScreenLambdas.uploadIcon)
            }
            // Rebuilt with the current values each time body runs.
            val content = GalleryScaffoldContent(
                isLoading = isLoading,
                isEmpty = isEmpty,
                response = response,
                emptyText = "No media yet",
                onItemClick = { selectedMedia.value = it },
                baseUrl = baseUrl,
                selectedMedia = selectedMedia
            )
            // The filter row above already takes the space, so the list gets no padding of its own.
            (content as @Composable (PaddingValues) -> Unit)(PaddingValues(0.dp))
        }
    } as Function2<Composer, Int, Unit>

    // There is no top bar here; the floating button opens the same picker as the row's upload
    // icon.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(onClick = pick, content = GalleryScreenLambdas.uploadPhotoOrVideoIcon)
        }
    ) { padding ->
        Box(Modifier.padding(padding)) {
            val stats = response.stats
            // For example, stats of 12, 8 and 4 give "12 files · 8 photos · 4 videos".
            val subtitle =
                "${stats.totalMedia} files · ${stats.totalImages} photos · ${stats.totalVideos} videos"
            // With changed and force both 0, the scaffold lambda gets (0 or 0) and 1 = 0, so no
            // recomposition is forced.
            restartGalleryScreen(
                response = response,
                isLoading = isLoading,
                isEmpty = isEmpty,
                title = "Gallery",
                subtitle = subtitle,
                onItemClick = { selectedMedia.value = it },
                onBack = onBack,
                onRefresh = onRefresh,
                content = body,
                changed = 0,
                composer = currentComposer,
                force = 0
            )
        }
    }

    // The viewer: an image is fetched by its URL; a video shows its type and flight date.
    selectedMedia.value?.let { media ->
        AlertDialog(
            onDismissRequest = { selectedMedia.value = null },
            title = { Text(media.originalName ?: media.filename) },
            text = {
                if (media.isImage) {
                    // A full-width image, a fixed 240 dp high, loaded from the stored file name.
                    UrlImage(
                        url = uploadUrl(baseUrl, media.filename),
                        contentDescription = media.originalName ?: media.filename,
                        modifier = Modifier.fillMaxWidth().height(240.dp)
                    )
                } else {
                    // For example, a video shows "video/mp4 · " and its flight date; a null type
                    // reads "file".
                    Text("${media.type ?: "file"} · ${media.flightDate}")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { selectedMedia.value = null },
                    content = GalleryScreenLambdas.closeLabel
                )
            }
        )
    }

    // The upload dialog can't be dismissed: it goes once the upload's answer is in.
    if (isUploading) {
        // An empty onDismissRequest keeps back presses and outside taps from closing it.
        AlertDialog(
            onDismissRequest = {},
            title = GalleryScreenLambdas.galleryTitle,
            text = { Column(content = GalleryScreenLambdas.uploadingContent) },
            confirmButton = {}
        )
    }
}

/**
 * The card itself; GalleryCard draws it with a composer it is handed.
 */
@Composable
private fun GalleryCardContent(
    media: ApiService.GalleryMedia,
    baseUrl: String,
    onClick: () -> Unit
) {
    // The original name when the server kept one, else the stored file name.
    val name = media.originalName ?: media.filename
    // Square: the height follows the width the row gives it.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
        // An image shows itself; a video shows its name, as no frame of it is fetched.
        if (media.isImage) {
            UrlImage(
                url = uploadUrl(baseUrl, media.filename),
                contentDescription = name,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Box(Modifier.fillMaxSize().padding(4.dp), contentAlignment = Alignment.Center) {
                // The ▶ mark and the name are all that a video card shows.
                Text("▶ $name", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** A media card, drawn with the composer GalleryScreenRowItems passes. */
internal fun GalleryCard(
    media: ApiService.GalleryMedia,
    baseUrl: String,
    onClick: () -> Unit,
    composer: Composer,
    changed: Int
) {
    @Suppress("UNCHECKED_CAST")
    val content = (@Composable {
        GalleryCardContent(
            media = media,
            baseUrl = baseUrl,
            onClick = onClick
        )
    }) as Function2<Composer, Int, Unit>
    // Only the lowest bit (force recomposition) is handed on to the lambda.
    content(composer, changed and 1)
}

/** The gallery's list: loading, empty, or each flight's media three to a row. */
@Suppress("UNCHECKED_CAST")
internal fun galleryScaffoldContent(
    isLoading: Boolean,
    isEmpty: Boolean,
    response: ApiService.GalleryResponse,
    emptyText: String,
    onItemClick: (ApiService.GalleryMedia) -> Unit,
    baseUrl: String,
    selectedMedia: MutableState<ApiService.GalleryMedia?>,
    paddingValues: PaddingValues,
    composer: Composer,
    changed: Int
) {
    val content = (@Composable {
        // The padding from the caller is applied here; GalleryScreen passes zero.
        Box(Modifier.fillMaxSize().padding(paddingValues)) {
            // Order matters: loading is checked first, so a refresh over a full gallery shows only
            // the spinner.
            when {
                isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // Shown only when not loading and when the media list is empty.
                isEmpty -> Text(emptyText, Modifier.align(Alignment.Center))
                else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                    // One group a flight (uploads without a flight group by date), under a header
                    // naming the flight.
                    response.media.groupBy { it.flightId to it.flightDate }.forEach { (_, media) ->
                        val first = media.first()
                        // first always exists, as groupBy makes no empty groups, and groups keep
                        // the order in which their first items come. The header is built from this
                        // first item alone.
                        item {
                            // Null parts are dropped: a date and username with no location or
                            // drone give "date · username".
                            Text(
                                text = listOfNotNull(
                                    first.flightDate,
                                    first.location,
                                    first.droneName,
                                    first.username
                                ).joinToString(" · "),
                                style = MaterialTheme.typography.titleSmall,
                                modifier = Modifier.padding(vertical = 8.dp)
                            )
                        }
                        // For example, seven items give rows of 3, 3 and 1; the last row is short.
                        val rows = media.chunked(3)
                        // Each row is one lazy item, looked up by its index in rows through the
                        // key, content type and content objects.
                        items(
                            count = rows.size,
                            // A row is keyed by its first file, whose stored name is unique.
                            key = GalleryScreenItemKey(
                                key = { row -> row.first().filename },
                                items = rows
                            ) as (Int) -> Any,
                            contentType = GalleryScreenItemContentType(
                                contentType = GalleryScreenNoContentType,
                                items = rows
                            ),
                            itemContent = GalleryScreenRowItems(
                                items = rows,
                                baseUrl = baseUrl,
                                selectedMedia = selectedMedia
                            ) as @Composable LazyItemScope.(Int) -> Unit
                        )
                    }
                }
            }
        }
    }) as Function2<Composer, Int, Unit>
    // As in GalleryCard, only the lowest bit of changed is handed on.
    content(composer, changed and 1)
}

/**
 * The gallery scaffold: title, subtitle, back and refresh over [content]; restarts itself through
 * GalleryScreenRestart.
 */
internal fun restartGalleryScreen(
    response: ApiService.GalleryResponse,
    isLoading: Boolean,
    isEmpty: Boolean,
    title: String,
    subtitle: String,
    onItemClick: (ApiService.GalleryMedia) -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    content: Function2<Composer, Int, Unit>,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // Opens a restart group under a fixed key on the passed composer; the scaffold is drawn inside
    // it, and endRestartGroup closes it.
    val restart = composer.startRestartGroup(-1_190_512_217)
    @Suppress("UNCHECKED_CAST")
    val scaffold = (@Composable {
        Column(Modifier.fillMaxSize()) {
            // Back calls onBack and refresh calls onRefresh; neither does anything more here.
            TopAppBar(
                title = {
                    Column {
                        Text(title)
                        Text(subtitle, style = MaterialTheme.typography.bodySmall)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack, content = GalleryScreenLambdas.backIcon)
                },
                actions = { IconButton(onClick = onRefresh, content = GalleryScreenLambdas.refreshIcon) }
            )
            // body is drawn with the composer current inside the scaffold and with no change bits.
            content(currentComposer, 0)
        }
    }) as Function2<Composer, Int, Unit>
    // For example, changed 0 with force 1 gives 1; the scaffold is drawn with the group's own
    // composer.
    scaffold(restart, (changed or force) and 1)
    // When the group is recomposed on its own, the same arguments come back through the lambda.
    restart.endRestartGroup()?.updateScope(
        GalleryScreenRestart(
            response = response,
            isLoading = isLoading,
            isEmpty = isEmpty,
            title = title,
            subtitle = subtitle,
            onItemClick = onItemClick,
            onBack = onBack,
            onRefresh = onRefresh,
            content = content,
            changed = changed
        )
    )
}
