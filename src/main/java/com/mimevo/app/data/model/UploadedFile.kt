/*
 * Describes one file the server stored; isImage tells images from other files by MIME type.
 */
package com.mimevo.app.data.model

import com.google.gson.annotations.SerializedName

/** A file stored by the server under uploads/, as api/uploads.php returns it. */
data class UploadedFile(
    val filename: String,
    @SerializedName("original_name") val originalName: String? = null,
    val type: String? = null,
    val size: Long = 0
) {
    /**
     * A null type gives false.
     */
    val isImage: Boolean get() = type?.startsWith("image/") == true
}
