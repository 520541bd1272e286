/*
 * Downloads one reservation's PDF into the app cache, renders each page to a bitmap and shows the
 * pages in a scrolling column. The LaunchedEffect runs downloadPdf and then renderPages on the IO
 * dispatcher, and writes either pages or error. The view shows the error text, a spinner while
 * pages is null, or the pages. A refused download also ends as the error text.
 */
package com.mimevo.app.ui.reservation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads a reservation's PDF with the stored token into the cache, then shows its pages. */
@Composable
fun ReservationPdfScreen(reservationId: Int, baseUrl: String, token: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    var pages by remember { mutableStateOf<List<Bitmap>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Fetched again whenever the reservation, server or token changes; the old pages go first so
    // the spinner shows meanwhile.
    LaunchedEffect(reservationId, baseUrl, token) {
        pages = null
        // Clearing the error lets a new token or reservation leave the error view and try again.
        error = null
        // Any exception from the download or the render lands here, and its message becomes error.
        runCatching {
            withContext(Dispatchers.IO) {
                // renderPages gets the file only after downloadPdf has finished writing it, so a
                // render never starts on a partial download.
                renderPages(
                    downloadPdf(
                        context = context,
                        reservationId = reservationId,
                        baseUrl = baseUrl,
                        token = token
                    )
                )
            }
        }
            .onSuccess { pages = it }
            .onFailure { error = it.message ?: "PDF download failed" }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Reservation #$reservationId") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                }
            )
        }
    ) { padding ->
        val shown = pages
        // error is tested first, so a failure shows even though pages is still null.
        when {
            error != null -> Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Text(error!!, color = MaterialTheme.colorScheme.error)
            }
            // shown is a local copy of the delegated pages state, which lets this null check
            // smart-cast it below.
            shown == null -> Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
            ) {
                Text("${shown.size} page(s)", Modifier.padding(8.dp))
                shown.forEachIndexed { i, page ->
                    Image(
                        bitmap = page.asImageBitmap(),
                        contentDescription = "Page ${i + 1}",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp)
                            .background(androidx.compose.ui.graphics.Color.White)
                    )
                }
            }
        }
    }
}

/**
 * Fetches the reservation's PDF into the cache, sending [token] as a Bearer token when there is
 * one. A refusal throws with the server's "error" text, or the HTTP status when it gives none.
 */
internal fun downloadPdf(
    context: Context,
    reservationId: Int,
    baseUrl: String,
    token: String?
): File {
    // Trailing slashes are trimmed, so a base ending in "/" gives no double slash before api.
    val url = URL("${baseUrl.trimEnd('/')}/api/flight_reservation_pdf.php?id=$reservationId")
    val connection = url.openConnection() as HttpURLConnection
    try {
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        val code = connection.responseCode
        // Only 2xx counts as success; a 401 or a 404, for example, takes the error path.
        if (code !in 200..299) {
            // A null errorStream becomes an empty body, in which the regex finds nothing.
            val body = connection.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
            // Finds the first "error" string value by pattern, with no JSON parsing: the body
            // {"error":"Not found"} yields Not found, and the capture stops at the first double
            // quote. A 500 with no such field gives "HTTP 500".
            val message = Regex("\"error\"\\s*:\\s*\"([^\"]*)\"")
                .find(body)?.groupValues?.get(1)
            throw IOException(message ?: "HTTP $code")
        }
        // One file a reservation: a later download of the same reservation replaces it.
        val file = File(context.cacheDir, "reservation_$reservationId.pdf")
        // The body goes straight into the file and overwrites any earlier copy; both streams are
        // closed even if the copy throws.
        connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    } finally {
        // Runs after the return and after every throw.
        connection.disconnect()
    }
}

/**
 * Opens the file read-only and renders every page, in order, into a list of bitmaps at twice the
 * page size in points. The renderer closes the descriptor along with itself. PdfRenderer allows
 * one open page at a time, so each page is closed before the next opens. A 612 by 792 point page
 * becomes a 1224 by 1584 ARGB_8888 bitmap, about 7.4 MiB, and all pages are held in memory
 * together.
 */
private fun renderPages(file: File): List<Bitmap> =
    PdfRenderer(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    ).use { renderer ->
        (0 until renderer.pageCount).map { index ->
            renderer.openPage(index).use { page ->
                // Twice the page's size in points, so text stays sharp; the white ground is the
                // paper, as the renderer draws only the page's content.
                Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888).also {
                    it.eraseColor(Color.WHITE)
                    // With no clip and no transform the whole page is scaled to fill the bitmap,
                    // so the doubled size sets the scale.
                    page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }
