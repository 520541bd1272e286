/*
 * copyPickedToCache handles each Uri on its own inside runCatching. displayName picks the file
 * name, the stream is copied into a fresh subfolder of cacheDir/picked, and any exception drops
 * just that Uri. The result keeps the input order, minus the dropped entries.
 */
package com.mimevo.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.mimevo.app.util.Constants
import java.io.File

/**
 * Copies each picked Uri into the cache directory under its display name. Unreadable files and
 * files over Constants.MAX_UPLOAD_SIZE_MB are left out.
 */
internal fun copyPickedToCache(context: Context, uris: List<Uri>): List<File> {
    // Converts megabytes to bytes in Long arithmetic; a limit of 50 gives 52,428,800.
    val limit = Constants.MAX_UPLOAD_SIZE_MB * 1024L * 1024L
    val dir = File(context.cacheDir, "picked").apply { mkdirs() }
    return uris.mapIndexedNotNull { index, uri ->
        runCatching {
            val name = displayName(context, uri) ?: "file_$index"
            // A folder per pick keeps the file's own name, which the server stores as its original
            // name.
            val target = File(File(dir, "${System.nanoTime()}_$index").apply { mkdirs() }, name)
            // The !! throws when the resolver gives no stream, and runCatching turns that into a
            // skipped file. use closes both streams, even on failure.
            context.contentResolver.openInputStream(uri)!!.use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
            // The size is known only once copied; a file over the limit is dropped again.
            if (target.length() > limit) { target.delete(); null } else target
        }.getOrNull()
    }
}

private fun displayName(context: Context, uri: Uri): String? {
    // A file Uri names the file itself; a content Uri is asked for its display name.
    if (uri.scheme == "file") return uri.lastPathSegment
    return context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null
    )?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }
}
