// Stand-in for Android's PDF engine (pdfium, reached through android.graphics.pdf.PdfProcessor), which has no
// build for this JVM host: a Robolectric shadow with only the members that PdfRenderer and its Page call. It
// counts the file's page objects and sizes each from its MediaBox; it draws nothing.
package com.mimevo.stubs.pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfProcessor
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfProcessor::class, isInAndroidSdk = false)
class ShadowPdfProcessor {
    /** Width and height in points of each page, in the order the page objects stand in the file. */
    private var pageSizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        // The stream is left open: PdfRenderer closes the descriptor itself.
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        val objects = Regex("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", RegexOption.DOT_MATCHES_ALL).findAll(text)
            .associate { it.groupValues[1] to it.groupValues[2] }
        // Pages follow the order of their objects in the file and take a MediaBox only from
        // themselves or their direct parent, whereas pdfium follows the page tree's Kids order and
        // lets MediaBox inherit from any ancestor; pages kept inside compressed object streams are
        // not found at all.
        pageSizes = objects.values.filter { Regex("/Type\\s*/Page\\b").containsMatchIn(it) }.map { page ->
            // A page without its own MediaBox inherits its parent's (the page tree node).
            val parent = Regex("/Parent\\s+(\\d+)\\s+\\d+\\s+R").find(page)?.let { objects[it.groupValues[1]] }
            val box = listOfNotNull(page, parent).firstNotNullOfOrNull { mediaBox.find(it) }
                ?: throw IOException("page without a MediaBox")
            val (x0, y0, x1, y1) = box.groupValues.drop(1).map { it.toFloat() }
            Math.round(x1 - x0) to Math.round(y1 - y0)
        }
    }

    @Implementation
    fun getNumPages(): Int = pageSizes.size

    @Implementation
    fun getPageWidth(pageNum: Int): Int = pageSizes[pageNum].first

    @Implementation
    fun getPageHeight(pageNum: Int): Int = pageSizes[pageNum].second

    @Implementation
    fun retainPage(pageNum: Int) {}

    @Implementation
    fun releasePage(pageNum: Int) {}

    /** Leaves the bitmap as the app painted it. */
    @Implementation
    fun renderPage(
        pageNum: Int,
        bitmap: Bitmap,
        destClip: Rect?,
        transform: Matrix?,
        params: RenderParams?,
        renderFormContent: Boolean
    ) {}

    @Implementation
    fun ensurePdfDestroyed() {}

    private companion object {
        val number = "(-?[\\d.]+)"
        val mediaBox = Regex("/MediaBox\\s*\\[\\s*$number\\s+$number\\s+$number\\s+$number\\s*]")
    }
}
