/*
 * Checks the gallery: media attached to flights appear as cards three to a row, filter chips
 * narrow both the cards and the summary line, tapping a card opens a viewer dialog, and picker
 * uploads reload the list and show a snackbar. openGallery is what starts the app, so seeding
 * through postFlightWithFiles has to happen before it. It then opens Gallery and waits for the
 * Photos chip.
 */
package com.mimevo.app

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    private var run: AppRun? = null

    @After
    fun tearDown() { run?.stop() }

    private fun openGallery(run: AppRun) {
        run.start()
        run.click("Gallery")
        run.waitFor("Photos")
    }

    @Test
    fun postedFlightsMediaShowThreeToARow() {
        val run = AppRun(login = "pilot" to "pilot-pass").also { run = it }
        run.postFlightWithFiles("pilot", "pilot-pass", "2026-09-01", "p1.png", "p2.png", "p3.png", "p4.png")
        openGallery(run)
        run.waitFor("p4.png")
        // Cards are the clickable semantics nodes carrying a pN.png text; plain labels have no
        // OnClick action, so each file is counted once.
        val cards = run.nodes().filter { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && AppRun.textsOf(n).any { it.matches(Regex("p\\d\\.png")) }
        }
        // Cards that share a top edge sit on one row; sorting within a row makes the check
        // independent of node order. Four files must give rows [p1, p2, p3] and [p4].
        val rows = cards.groupBy { it.boundsInRoot.top }.values.map { row -> row.map { AppRun.textsOf(it).first() }.sorted() }
        assertEquals(listOf(listOf("p1.png", "p2.png", "p3.png"), listOf("p4.png")), rows)
        // The caption joins the flight's date, location, drone and pilot.
        assertTrue(run.has("2026-09-01 · Field · Mavic 3 · pilot"))
    }

    @Test
    fun filtersNarrowTheListAndTheStats() {
        val run = AppRun(login = "pilot" to "pilot-pass").also { run = it }
        run.postFlightWithFiles("pilot", "pilot-pass", "2026-09-02", "a.png", "b.jpg", "clip.mp4")
        openGallery(run)
        // The summary counts files, then photos and videos by type; the word "videos" stays plural
        // even for a count of 1.
        run.waitFor("3 files · 2 photos · 1 videos")
        run.click("Photos")
        run.waitFor("2 files · 2 photos · 0 videos")
        assertFalse(run.has("clip.mp4"))
        run.click("Videos")
        run.waitFor("1 files · 0 photos · 1 videos")
        // Videos are labelled with a leading "▶".
        assertTrue(run.has("▶ clip.mp4"))
        assertFalse(run.has("a.png"))
        run.click("All")
        run.waitFor("3 files · 2 photos · 1 videos")
    }

    @Test
    fun tappedItemOpensTheViewerAndCloseClosesIt() {
        val run = AppRun(login = "pilot" to "pilot-pass").also { run = it }
        run.postFlightWithFiles("pilot", "pilot-pass", "2026-09-03", "clip.mp4")
        openGallery(run)
        run.waitFor("▶ clip.mp4")
        run.click("▶ clip.mp4")
        // The viewer is a dialog with its own root, so waitFor and click are given that root and
        // search the dialog instead of the activity.
        val dialog = run.dialogRoot()
        run.waitFor("video/mp4 · 2026-09-03", { dialog })
        run.click("Close", dialog)
        // Close must dismiss the dialog, not just hide its content.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun uploadOfTwoFilesAppearsAfterReloadWithItsSnackbar() {
        val run = AppRun(login = "pilot" to "pilot-pass").also { run = it }
        openGallery(run)
        run.waitFor("No media yet")
        run.click("Upload photo or video")
        // The non-ASCII file name checks that names survive the upload and the reload.
        run.pickFiles(run.file("фото.png"), run.file("two.mp4"))
        run.waitFor("Uploaded 2 file(s)")
        // After the snackbar the list reloads, so both files show in the counts.
        run.waitFor("2 files · 1 photos · 1 videos")
        assertTrue(run.has("▶ two.mp4"))
        assertTrue(run.has("фото.png"))
    }

    @Test
    fun uploadOfNoReadableFileShowsItsSnackbar() {
        val run = AppRun(login = "pilot" to "pilot-pass").also { run = it }
        openGallery(run)
        // Instead of picking files, the test answers the started picker request itself with the
        // URI of a file that was never created, so nothing can be read.
        run.click("Upload")
        val missing = java.io.File(run.app.cacheDir, "gone.png")
        val request = shadowOf(run.activity).nextStartedActivityForResult
        shadowOf(run.activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(Uri.fromFile(missing)))
        run.waitFor("No files could be read")
    }
}
