/*
 * Tests camera and screen broadcasting end to end. Most tests log in as a pilot, open DroneCast
 * and pick a block from the grid the server sends, then run the started service by hand, because
 * Robolectric only records its intent. Assertions check the service's static state, the extras it
 * was started with, and what the server saw published on its RTMP port. Each test stores its
 * AppRun in run, so tearDown stops it even after a failure.
 */
package com.mimevo.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Binder
import com.mimevo.app.service.BroadcastStreamService
import com.mimevo.app.service.ScreenShareService
import com.mimevo.app.util.StreamNetworkPreset
import com.mimevo.app.util.StreamQualityPreset
import com.mimevo.app.util.StreamSettings
import com.mimevo.app.util.StreamSettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BroadcastTest {
    /**
     * Set by each test as soon as it builds its AppRun; it stays null if a test fails before that.
     */
    private var run: AppRun? = null

    @After
    fun tearDown() { run?.stop() }

    private fun openDroneCast(): AppRun {
        val run = AppRun(login = "pilot" to "pilot-pass").start().also { run = it }
        // Grants the camera, microphone and notification permissions before the screen is used.
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        run.click("DroneCast")
        // "North field" is a block the server lists, so seeing it means the grid has loaded.
        run.waitFor("North field")
        return run
    }

    private fun choose(run: AppRun, block: String, kind: String) {
        run.click(block)
        // The dialog root is taken right after the click and passed on as a function, so waitFor
        // keeps reading that same dialog.
        val dialog = run.dialogRoot()
        run.waitFor(kind, { dialog })
        run.click(kind, dialog)
    }

    @Test
    fun gridFromTheServer_choiceOpensCameraOrScreen_cancelCloses() {
        val run = openDroneCast()
        assertTrue(run.has("South field") && run.has("Training video") && run.has("View only"))
        // Cancel must close the dialog without opening the broadcast screen.
        choose(run, "North field", "Cancel")
        assertFalse(run.has("Start Broadcasting"))
        choose(run, "North field", "Camera")
        run.waitFor("Start Broadcasting")
        // Back returns to the grid, which must list the blocks again before the next choice.
        run.activity.onBackPressedDispatcher.onBackPressed()
        run.waitFor("South field")
        choose(run, "South field", "Screen")
        run.waitFor("Start Screen Share")
    }

    @Test
    fun cameraBroadcastStreamsWithTheChosenSettings_blocksTheOthers_stopReturnsToIdle() {
        val run = openDroneCast()
        choose(run, "North field", "Camera")
        run.waitFor("Start Broadcasting")
        // Picks the weak-network option; the extras below check what it sends: 15 fps, 700 kbps
        // video and 32 kbps audio.
        run.clickBefore("Weak network")
        run.click("Start Broadcasting")
        val service = run.runStartedService(BroadcastStreamService::class.java)
        val intent = service.intent
        assertEquals(15, intent.getIntExtra(BroadcastStreamService.EXTRA_FPS, 0))
        assertEquals(700, intent.getIntExtra(BroadcastStreamService.EXTRA_VIDEO_BITRATE_KBPS, 0))
        assertEquals(32, intent.getIntExtra(BroadcastStreamService.EXTRA_AUDIO_BITRATE_KBPS, 0))
        run.waitFor("Streaming live!")
        assertEquals(BroadcastStreamService.State.STREAMING, BroadcastStreamService.currentState())
        // The server records the publish on its own thread, so it is polled.
        run.waitUntil("the publish on the RTMP port") { "north" in run.server.liveStreams }
        // The server logs a publish as stream name, fps and both bitrates in bits per second, so
        // 700 kbps appears as 700000.
        assertEquals("north 15 700000 32000", run.server.publishes.single())

        run.activity.onBackPressedDispatcher.onBackPressed()
        run.waitFor("Streaming")
        // After leaving, the grid shows the live block as streaming and marks the others blocked;
        // tapping the live block goes back to the running broadcast.
        assertTrue(run.has("Blocked"))
        run.click("North field")
        run.waitFor("Streaming live!")

        run.click("Stop Broadcasting")
        val states = mutableListOf<BroadcastStreamService.State>()
        // Registered after the stop click but before the stop intent is delivered, so only the
        // transitions that intent causes are collected, and they must be IDLE alone.
        BroadcastStreamService.stateCallback = { state, _ -> states += state }
        // The stop click sends a new intent to the service that is already running; deliverNext
        // hands it over.
        run.deliverNext(service)
        run.waitUntil("the service to go idle") { BroadcastStreamService.currentState() == BroadcastStreamService.State.IDLE }
        run.waitUntil("the server to see the stream end") { "north" !in run.server.liveStreams }
        assertEquals(listOf(BroadcastStreamService.State.IDLE), states)
        // Refresh reloads the grid from the server, which must now show the block free.
        run.click("Refresh")
        run.waitFor("Free")
        assertFalse(run.has("Blocked"))
    }

    @Test
    fun broadcastToAClosedPortEndsInTheErrorAndIdle() {
        val run = openDroneCast()
        // With RTMP closed before the start, the connect fails and the client's Failed status is
        // shown.
        run.server.stopRtmp()
        choose(run, "North field", "Camera")
        run.waitFor("Start Broadcasting")
        run.click("Start Broadcasting")
        run.runStartedService(BroadcastStreamService::class.java)
        run.waitFor("NetConnection.Connect.Failed")
        assertTrue(run.has("Start Broadcasting"))
        assertEquals(BroadcastStreamService.State.IDLE, BroadcastStreamService.currentState())
    }

    @Test
    fun aConnectionTheServerDropsEndsTheBroadcastInTheErrorAndIdle() {
        val run = openDroneCast()
        choose(run, "North field", "Camera")
        run.waitFor("Start Broadcasting")
        run.click("Start Broadcasting")
        run.runStartedService(BroadcastStreamService::class.java)
        run.waitFor("Streaming live!")
        // Closing the port after streaming began gives the Closed status instead of Failed.
        run.server.stopRtmp()
        run.waitFor("NetConnection.Connect.Closed")
        assertTrue(run.has("Start Broadcasting"))
        assertEquals(BroadcastStreamService.State.IDLE, BroadcastStreamService.currentState())
    }

    @Test
    fun aNewStartTakesOverFromTheSessionBeforeIt() {
        // No activity here: services are started directly through the start helper.
        val run = AppRun().also { run = it }
        val settings = StreamSettingsStore.load(run.app)
        // The host of the HTTP base URL plus the RTMP listen port form the publish URL.
        val host = java.net.URI(run.server.baseUrl).host
        fun start(name: String, blockId: Int) =
            BroadcastStreamService.start(run.app, "rtmp://$host:${run.server.rtmpListenPort}/live/$name", blockId, settings)
        start("north", 1)
        val service = run.runStartedService(BroadcastStreamService::class.java)
        // The second start arrives while the first session still attaches its sources.
        start("south", 2)
        // The second intent is delivered without settling first, so it reaches the service while
        // the first session is still attaching.
        run.deliverNext(service)
        run.waitUntil("south to stream") {
            BroadcastStreamService.currentState() == BroadcastStreamService.State.STREAMING && "south" in run.server.liveStreams
        }
        // Starting north again on a running service must replace south; a live set of exactly
        // north shows that south was ended.
        start("north", 1)
        run.deliverNext(service)
        run.waitUntil("north to take over") {
            BroadcastStreamService.currentState() == BroadcastStreamService.State.STREAMING && run.server.liveStreams == setOf("north")
        }
        // The extra settle checks that the takeover still holds once pending work has run.
        AppRun.settle()
        assertEquals(BroadcastStreamService.State.STREAMING, BroadcastStreamService.currentState())
        assertEquals(1, BroadcastStreamService.activeBlockId())
        // The first north start never published; only south and then the second north reached the
        // server.
        assertEquals(listOf("south", "north"), run.server.publishes.map { it.substringBefore(' ') })
    }

    @Test
    fun aStartWithoutUrlEntersTheForegroundBeforeItStops() {
        val run = AppRun().also { run = it }
        // An empty URL still starts the service, which must post its foreground notification and
        // then stop itself.
        BroadcastStreamService.start(run.app, "", 1, StreamSettingsStore.load(run.app))
        val service = run.runStartedService(BroadcastStreamService::class.java)
        assertNotEquals(0, shadowOf(service.get()).lastForegroundNotificationId)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun screenShareFromAGrantedProjectionStreams_aDeniedOneShowsTheMessage() {
        val run = openDroneCast()
        choose(run, "South field", "Screen")
        run.waitFor("Start Screen Share")
        run.click("Start Screen Share")
        val request = shadowOf(run.activity).nextStartedActivityForResult
        // A cancelled result stands for the user refusing screen capture.
        shadowOf(run.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        run.waitFor("Screen capture permission denied")

        run.click("Start Screen Share")
        val service = grantScreenCapture(run)
        // max_side_px carries 1280, the default side in the stored settings.
        assertEquals(1280, service.intent.getIntExtra("max_side_px", 0))
        run.waitFor("Sharing screen!")
        run.waitUntil("the publish on the RTMP port") { "south" in run.server.liveStreams }
        run.click("Stop Sharing")
        val states = mutableListOf<ScreenShareService.State>()
        ScreenShareService.stateCallback = { state, _ -> states += state }
        run.deliverNext(service)
        run.waitUntil("the share to stop") { ScreenShareService.currentState() == ScreenShareService.State.IDLE && "south" !in run.server.liveStreams }
        assertEquals(listOf(ScreenShareService.State.IDLE), states)
    }

    /** Answers the screen capture request with the system's grant and runs the share service it starts. */
    private fun grantScreenCapture(run: AppRun): org.robolectric.android.controller.ServiceController<ScreenShareService> {
        val request = shadowOf(run.activity).nextStartedActivityForResult
        // The projection token that MediaProjectionManager.getMediaProjection reads.
        val grant = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder())
        shadowOf(run.activity).receiveResult(request.intent, Activity.RESULT_OK, grant)
        // Settling lets the activity handle the result and start the service before it is run.
        AppRun.settle()
        return run.runStartedService(ScreenShareService::class.java)
    }

    @Test
    fun aShareWhoseConnectionTheServerDropsEndsInTheErrorAndIdle() {
        val run = openDroneCast()
        choose(run, "South field", "Screen")
        run.waitFor("Start Screen Share")
        run.click("Start Screen Share")
        grantScreenCapture(run)
        run.waitFor("Sharing screen!")
        run.server.stopRtmp()
        run.waitFor("NetConnection.Connect.Closed")
        assertTrue(run.has("Start Screen Share"))
        assertEquals(ScreenShareService.State.IDLE, ScreenShareService.currentState())
    }

    @Test
    fun settingsStoreClampsValuesAndFallsBackToPresetDefaults() {
        val context = AppRun().also { run = it }.app
        val defaults = StreamSettingsStore.load(context)
        // The defaults in constructor order: balanced presets, 1280, true, 24, 1600, 64 and 2.
        assertEquals(StreamSettings(StreamQualityPreset.BALANCED, StreamNetworkPreset.BALANCED, 1280, true, 24, 1600, 64, 2), defaults)
        // Out-of-range values are clamped on load: 5000 to 1920, 1 to 12, 50 to 300, 999 to 192
        // and 30 to 10.
        StreamSettingsStore.save(context, StreamSettings(StreamQualityPreset.HIGH, StreamNetworkPreset.WEAK, 5000, false, 1, 50, 999, 30))
        assertEquals(
            StreamSettings(StreamQualityPreset.HIGH, StreamNetworkPreset.WEAK, 1920, false, 12, 300, 192, 10),
            StreamSettingsStore.load(context)
        )
        // With only the preset names stored, the other fields come back as 960, true, 30, 3000, 96
        // and 2.
        context.getSharedPreferences("mimevo_stream_settings", 0).edit().clear()
            .putString("quality_preset", "LOW").putString("network_preset", "HIGH_QUALITY").commit()
        assertEquals(StreamSettings(StreamQualityPreset.LOW, StreamNetworkPreset.HIGH_QUALITY, 960, true, 30, 3000, 96, 2), StreamSettingsStore.load(context))
        // An unknown preset name falls back to BALANCED, and a stored side of 100 is raised to
        // 720.
        context.getSharedPreferences("mimevo_stream_settings", 0).edit().putString("quality_preset", "ULTRA").putInt("max_side_px", 100).commit()
        assertEquals(StreamQualityPreset.BALANCED, StreamSettingsStore.load(context).preset)
        assertEquals(720, StreamSettingsStore.load(context).maxSidePx)
    }
}
