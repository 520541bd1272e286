/*
 * Tests live streams and the network check. It covers the stream list from the server, the URL the
 * player WebView loads, StreamWatchScreen's cleanup when it leaves composition, and
 * FullscreenWebChromeClient's custom-view handling. It also checks the pure URL builders
 * buildStreamEmbedUrl and buildStreamPlaybackUrl. Player checks read Robolectric's shadow of the
 * WebView found by walking the view tree, since no page is rendered.
 */
package com.mimevo.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.mimevo.app.data.api.ApiService
import com.mimevo.app.ui.streams.FullscreenWebChromeClient
import com.mimevo.app.ui.streams.StreamWatchScreen
import com.mimevo.app.ui.streams.buildStreamEmbedUrl
import com.mimevo.app.ui.streams.buildStreamPlaybackUrl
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

@RunWith(RobolectricTestRunner::class)
class StreamsWatchTest {
    private var run: AppRun? = null

    @After
    fun tearDown() { run?.stop() }

    private fun webView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun liveStreamsListsTheServersBlocksAndPlaysTheTappedOne() {
        val run = AppRun(login = "pilot" to "pilot-pass").start().also { run = it }
        run.click("Live streams")
        run.waitFor("Training video")
        assertTrue(run.has("Select a stream") && run.has("North field") && run.has("South field"))
        // Blocks the server marks as empty are not listed.
        assertFalse(run.has("Empty slot"))
        run.click("North field")
        run.waitUntil("the player") { webView(run.activity.window.decorView) != null }
        val player = webView(run.activity.window.decorView)!!
        // A block with a stream name plays through the server's embed.php with stream set to that
        // name.
        assertEquals("${run.server.baseUrl}/stream/embed.php?stream=north", shadowOf(player).lastLoadedUrl)
        run.click("Training video")
        // A block with a YouTube link is turned into an embed URL with autoplay and loaded into
        // the same player.
        assertEquals("https://www.youtube.com/embed/abcDEF12345?autoplay=1", shadowOf(player).lastLoadedUrl)
    }

    @Test
    fun streamWatchLoadsTheBlocksPlaybackUrl() {
        val run = AppRun().also { run = it }
        // Stream name "south" and no URL, so playback must go through embed.php.
        val block = ApiService.StreamBlock(2, "South field", "south", null, true, null)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Flipping this state removes the screen from composition, which is what triggers its
        // cleanup.
        val watching = mutableStateOf(true)
        activity.setContent { if (watching.value) StreamWatchScreen(block = block, baseUrl = run.server.baseUrl, onNavigateBack = {}) }
        AppRun.settle()
        val player = webView(activity.window.decorView)!!
        assertEquals("${run.server.baseUrl}/stream/embed.php?stream=south", shadowOf(player).lastLoadedUrl)
        assertTrue(player.webChromeClient is FullscreenWebChromeClient)
        // Leaving the screen stops the playback and frees the player.
        watching.value = false
        AppRun.settle()
        assertTrue(shadowOf(player).wasOnPauseCalled() && shadowOf(player).wasDestroyCalled())
        assertEquals("about:blank", shadowOf(player).lastLoadedUrl)
    }

    @Test
    fun fullscreenViewCoversTheActivityUntilLeft() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val client = FullscreenWebChromeClient(activity)
        val video = View(activity)
        var hidden = 0
        // The callback counts how often the fullscreen view is hidden.
        client.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        // The custom view is attached straight to the decor view, covering the whole activity.
        assertTrue(video.parent === activity.window.decorView)
        client.leaveFullscreenIfShown()
        assertNull(video.parent)
        assertEquals(1, hidden)
        // A second leave is a no-op: the callback fires only once.
        client.leaveFullscreenIfShown()
        assertEquals(1, hidden)
    }

    @Test
    fun networkCheckShowsFiguresFromTheServersProbes_andTheErrorWhenUnreachable() {
        val run = AppRun(login = "pilot" to "pilot-pass").start().also { run = it }
        run.click("Network check")
        run.waitFor("Ping ")
        val texts = run.texts()
        // Figures are separated by two spaces around "|"; ping and jitter are whole ms, speeds
        // have one decimal.
        assertTrue(texts.toString(), texts.any { Regex("""Ping \d+ ms {2}\| {2}Jitter \d+ ms""").matches(it) })
        assertTrue(texts.toString(), texts.any { Regex("""Download \d+\.\d Mbps {2}\| {2}Upload \d+\.\d Mbps""").matches(it) })
        assertTrue(texts.toString(), texts.any { it.startsWith("Can stream • Use: ") || it.startsWith("Not recommended for stream • Use: ") })

        // With the server stopped, the recheck fails; the test waits until neither figures nor the
        // progress text remain, and then expects a connection error message.
        run.server.stop()
        run.click("Check again")
        run.waitUntil("the error") { !run.has("Ping ") && !run.has("Checking network...") }
        assertTrue(run.texts().toString(), run.texts().any { it.contains("refused", ignoreCase = true) || it.contains("connect", ignoreCase = true) })
    }

    @Test
    fun embedAndPlaybackUrlRules() {
        assertNull(buildStreamEmbedUrl(" "))
        assertEquals("https://www.youtube.com/embed/abc_1?autoplay=1", buildStreamEmbedUrl(" https://www.youtube.com/watch?v=abc_1 "))
        assertEquals("https://www.youtube.com/embed/xyz?autoplay=1", buildStreamEmbedUrl("https://youtube.com/embed/xyz"))
        assertEquals("https://www.youtube.com/embed/L1?autoplay=1", buildStreamEmbedUrl("https://www.youtube.com/live/L1"))
        assertEquals("https://player.twitch.tv/?video=42&parent=localhost", buildStreamEmbedUrl("https://www.twitch.tv/videos/42"))
        assertEquals("https://example.org/live.m3u8", buildStreamEmbedUrl("https://example.org/live.m3u8 "))

        // Only the stream name and URL vary; the other fields are fixed.
        fun block(name: String?, url: String?) = ApiService.StreamBlock(1, "B", name, url, false, null)
        // A stream name wins over the URL and is form-encoded: space becomes + and & becomes %26.
        assertEquals("http://h/stream/embed.php?stream=a+b%26c", buildStreamPlaybackUrl(block("a b&c", "https://youtube.com/embed/x"), "http://h"))
        // A blank name falls back to the URL's embed form.
        assertEquals("https://www.youtube.com/embed/x?autoplay=1", buildStreamPlaybackUrl(block(" ", "https://youtube.com/embed/x"), "http://h"))
        // A non-web URL with no name is returned unchanged.
        assertEquals("rtsp://cam/1", buildStreamPlaybackUrl(block(null, "rtsp://cam/1"), "http://h"))
        // No name and an empty URL give null.
        assertNull(buildStreamPlaybackUrl(block(null, ""), "http://h"))
    }
}
