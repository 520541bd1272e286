/*
 * Tests voice chat against the server's voice_room and voice_signaling endpoints. The other peer
 * is played by HTTP calls made as user second. The file covers joining from the channel list, the
 * offer, answer and ICE exchange, leaving, staying crash-free when sends fail, the channel list
 * screen, the permission message, and the overlay mute button. VoiceChatHolder holds the active
 * manager globally, so tearDown clears it before stopping the run. loggedIn also calls
 * ApiClient.init with the run's token manager so code built outside the activity reaches the
 * server.
 */
package com.mimevo.app

import android.os.Looper
import android.view.WindowManager
import android.widget.ImageButton
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import com.mimevo.app.data.api.ApiClient
import com.mimevo.app.data.api.ApiService
import com.mimevo.app.service.VoiceOverlayService
import com.mimevo.app.ui.AppViewModel
import com.mimevo.app.ui.voicechat.VoiceChannelsScreen
import com.mimevo.app.ui.voicechat.VoiceChatRoomScreen
import com.mimevo.app.webrtc.VoiceChatHolder
import com.mimevo.app.webrtc.VoiceWebRtcManager
import java.net.ServerSocket
import java.net.URI
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private var run: AppRun? = null

    @After
    fun tearDown() {
        // Cleared first so a manager held by one test never leaks into the next.
        VoiceChatHolder.set(null)
        run?.stop()
    }

    /**
     * Channel id 1, matching the channel the form posts target.
     */
    private val pilots = ApiService.VoiceChannel(1, "Pilots")

    private fun loggedIn(): AppRun = AppRun(login = "pilot" to "pilot-pass").also {
        run = it
        ApiClient.init(it.tokenManager)
    }

    private fun show(content: @androidx.compose.runtime.Composable () -> Unit): ViewRootForTest {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        AppRun.settle()
        // Hosts one composable in a bare activity and returns its root, so has and click can
        // search just that content.
        return AppRun.findRoot(activity.window.decorView)!!
    }

    /** A voice_room form post, as VoiceWebRtcManager.voiceRoomAction sends it: the answer's peer list. */
    private fun voiceRoom(run: AppRun, form: String): String {
        // A form post authenticated as user second; the response body is returned as text.
        val conn = java.net.URL("${run.server.baseUrl}/api/voice_room.php").openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer ${run.server.login("second", "second-pass")}")
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.outputStream.use { it.write(form.toByteArray()) }
        return conn.inputStream.use { it.readBytes().decodeToString() }
    }

    /**
     * Joins with the peer id doubling as display name; repeating it serves as that peer's
     * heartbeat.
     */
    private fun join(run: AppRun, peer: String) = voiceRoom(run, "channel=1&peer_id=$peer&display_name=$peer&action=join")

    @Test
    fun roomOpenedFromTheListJoinsConnectsToAPeerAndLeavesForGood() {
        val run = loggedIn()
        // With RECORD_AUDIO granted, opening the room creates and starts a manager.
        shadowOf(run.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // web_1 is already in the channel before the app opens it.
        join(run, "web_1")
        // The deep link opens the voice channel list directly.
        run.start(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("android-app://androidx.navigation/voice_chat")))
        run.waitFor("Pilots")
        run.click("Pilots")
        run.waitFor("In channel")
        run.waitFor("web_1")
        // The manager's own peer id is the target for the answer and ICE messages.
        val appPeer = VoiceChatHolder.manager!!.peerId
        val second = run.server.login("second", "second-pass")
        // Polls until the app has queued an offer addressed to web_1.
        run.waitUntil("the app's offer") { "\"offer\"" in run.http("GET", "api/voice_signaling.php?peer_id=web_1", second).second }
        join(run, "web_1") // its heartbeat
        // Answer, then ICE candidate, both sent as web_1; the app must reach Connected.
        run.http("POST", "api/voice_signaling.php", second, """{"from_peer_id":"web_1","to_peer_id":"$appPeer","type":"answer","payload":"v=0"}""")
        val candidate = """{"candidate":"candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host","sdpMid":"0","sdpMLineIndex":0}"""
        run.http("POST", "api/voice_signaling.php", second, """{"from_peer_id":"web_1","to_peer_id":"$appPeer","type":"ice","payload":$candidate}""")
        run.waitFor("Connected")

        run.click("Leave")
        // Waits about 3 s so any heartbeat still due would have rejoined; the room must then hold
        // no "android" entry.
        val later = System.currentTimeMillis() + 3000
        run.waitUntil("a few seconds") { System.currentTimeMillis() > later }
        val peers = run.http("GET", "api/voice_room.php?channel=1", second).second
        assertFalse("the app left, and joined no more: $peers", "\"android\"" in peers)
        assertNull(VoiceChatHolder.manager)
    }

    /**
     * Moves the room's clock on by [ms], lets the answers of the polls then due arrive, and has the
     * sends that they start meet a closed port, as when the network drops in between.
     */
    private fun pollThenLoseTheNetwork(run: AppRun, ms: Long) {
        // Robolectric's main looper is paused; idleFor advances its clock and runs the timers due
        // within ms.
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(ms))
        val end = System.currentTimeMillis() + 5000
        // Waits up to 5 s for background work to post back to the main looper, then a little
        // longer for further results.
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        Thread.sleep(300)
        val live = run.tokenManager.baseUrl
        // Points the base URL at a port just released by ServerSocket(0), so the sends started
        // while idling are refused; the live URL is restored afterwards.
        run.tokenManager.baseUrl = "http://${URI(live).host}:${ServerSocket(0).use { it.localPort }}"
        repeat(50) { looper.idle(); Thread.sleep(10) }
        run.tokenManager.baseUrl = live
    }

    @Test
    fun anAnswerOrOfferThatCantBeSentCrashesNothing() {
        val run = loggedIn()
        join(run, "a_1") // sorts below the app's "native_" id: it offers to the app
        join(run, "web_1") // sorts above: the app offers to it
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        val crashes = mutableListOf<Throwable>()
        // Collects anything thrown on the main thread instead of failing at once, so all crashes
        // can be compared in one place.
        main.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val manager = VoiceWebRtcManager(run.app, 1, "pilot")
            manager.initialize()
            run.waitUntil("the join") { manager.connectionState.value == "In channel" }
            val second = run.server.login("second", "second-pass")
            // Queues an offer from a_1 to the app, to be picked up by the next signaling poll.
            run.http("POST", "api/voice_signaling.php", second, """{"from_peer_id":"a_1","to_peer_id":"${manager.peerId}","type":"offer","payload":"v=0"}""")
            // The signaling poll 1.5 s after the join brings the offer, then the answer can't go out.
            pollThenLoseTheNetwork(run, 1500)
            // The room poll 3 s after the join finds web_1, then the offer can't go out.
            pollThenLoseTheNetwork(run, 1500)
            // Both peers stay listed after their sends failed.
            assertEquals(listOf("a_1", "web_1"), manager.participants.value.map { it.peerId })
            manager.leave()
        } finally {
            main.uncaughtExceptionHandler = handler
        }
        // Checked after the handler is restored: no exception may have reached it.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun channelListComesFromTheServer() {
        val run = loggedIn()
        join(run, "web_1")
        // The view model loads the channel list from the server through ApiClient.
        val viewModel = AppViewModel(run.app, run.tokenManager)
        viewModel.loadVoiceChannels()
        run.waitUntil("the channels") { viewModel.voiceChannels.value.isNotEmpty() }
        var opened: ApiService.VoiceChannel? = null
        val root = show { VoiceChannelsScreen(viewModel.voiceChannels.value, false, {}, {}, { opened = it }) }
        assertTrue(run.has("Pilots", root) && run.has("Operations", root) && run.has("Flight coordination", root))
        // Pilots shows "1 in channel" because web_1 joined it; the others show 0.
        assertTrue(run.has("1 in channel", root) && run.has("0 in channel", root))
        run.click("Operations", root)
        // The click hands back the tapped channel; Operations has id 2.
        assertEquals(2, opened?.id)
    }

    @Test
    fun roomWithoutMicrophonePermissionSaysSo() {
        loggedIn()
        // No permission is granted here, so the room shows the message and creates no manager.
        val root = show { VoiceChatRoomScreen(pilots, "pilot", {}) }
        assertTrue(run!!.has("Microphone permission required", root))
        assertNull(VoiceChatHolder.manager)
    }

    @Test
    fun overlayButtonTogglesTheHeldSessionsMuteAndIcon_stopRemovesIt() {
        val run = loggedIn()
        val manager = VoiceWebRtcManager(run.app, 1, "pilot")
        VoiceChatHolder.set(manager)
        VoiceOverlayService.start(run.app, 1, "Pilots")
        // start only records the intent; runStartedService creates the service from it.
        val service = run.runStartedService(VoiceOverlayService::class.java)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(run.app.getSystemService(WindowManager::class.java))
        // The overlay is the only view added to the window manager.
        val button = windows.views.single().findViewById<ImageButton>(R.id.voice_overlay_button)
        assertEquals(R.drawable.ic_voice_mic, shadowOf(button.drawable).createdFromResId)
        // Each click toggles mute on the held manager and swaps the icon between mic and mic-off.
        button.performClick()
        assertTrue(manager.isMuted())
        assertEquals(R.drawable.ic_voice_mic_off, shadowOf(button.drawable).createdFromResId)
        button.performClick()
        assertFalse(manager.isMutedState.value)
        assertEquals(R.drawable.ic_voice_mic, shadowOf(button.drawable).createdFromResId)

        VoiceOverlayService.stop(run.app)
        // stop sends a stop request for the service; destroying it must remove the overlay window.
        assertEquals(VoiceOverlayService::class.java.name, shadowOf(run.app).nextStoppedService.component?.className)
        service.destroy()
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun leaveEndsTheHeldSessionAndStopsTheOverlay() {
        val run = loggedIn()
        val manager = VoiceWebRtcManager(run.app, 1, "pilot")
        // The manager's peer is joined on the server so its removal on leave can be observed.
        join(run, manager.peerId)
        VoiceChatHolder.set(manager)
        var left = false
        val root = show { VoiceChatRoomScreen(pilots, "pilot", { left = true }) }
        assertTrue(run.has("pilot (you)", root) && run.has("Mute", root))
        // Leave calls the callback, clears the holder, stops the overlay service, and leads the
        // server to drop the peer.
        run.click("Leave", root)
        assertTrue(left)
        assertNull(VoiceChatHolder.manager)
        assertEquals(VoiceOverlayService::class.java.name, shadowOf(run.app).nextStoppedService.component?.className)
        run.waitUntil("the server to drop the peer") { manager.peerId !in run.http("GET", "api/voice_room.php?channel=1", run.server.login("pilot", "pilot-pass")).second }
    }
}
