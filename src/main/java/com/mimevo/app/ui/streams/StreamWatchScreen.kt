/*
 * Turns a stream block's name or link into a playable URL and shows it in a WebView under a top
 * bar with a back arrow. buildStreamPlaybackUrl prefers the stream name and builds an embed.php
 * address on the base URL. Otherwise it rewrites YouTube and Twitch links through
 * buildStreamEmbedUrl. StreamWatchScreen computes that URL and hands it to StreamWatchContent,
 * which creates the WebView, loads the URL on each update and tears the view down on release.
 * StreamPlayer is a standalone variant that reloads only when the URL changes and defers
 * destroying its WebView. Both pick a FullscreenWebChromeClient when the context chain reaches an
 * Activity.
 */
package com.mimevo.app.ui.streams

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.mimevo.app.data.api.ApiService
import java.net.URLEncoder

/** Build an embed URL for YouTube/Twitch links; other URLs are returned trimmed. */
fun buildStreamEmbedUrl(streamUrl: String?): String? {
    // Null, empty or whitespace-only input gives null, and this is the only null result: every
    // other input returns some string.
    if (streamUrl.isNullOrBlank()) return null
    val url = streamUrl.trim()
    // YouTube: watch?v=VIDEO_ID or /embed/ or /live/
    val youtubeWatch = Regex("""(?:youtube\.com/watch\?v=)([a-zA-Z0-9_-]+)""").find(url)
    // Patterns are tried in order and the first capture wins. For example,
    // "youtube.com/watch?v=ab_1-C&t=5" captures "ab_1-C", because the character class stops at
    // "&", and becomes the embed URL with autoplay=1.
    youtubeWatch?.groupValues?.getOrNull(1)?.let { return "https://www.youtube.com/embed/$it?autoplay=1" }
    val youtubeEmbed = Regex("""(?:youtube\.com/embed/)([a-zA-Z0-9_-]+)""").find(url)
    youtubeEmbed?.groupValues?.getOrNull(1)?.let { return "https://www.youtube.com/embed/$it?autoplay=1" }
    val youtubeLive = Regex("""(?:youtube\.com/live/)([a-zA-Z0-9_-]+)""").find(url)
    youtubeLive?.groupValues?.getOrNull(1)?.let { return "https://www.youtube.com/embed/$it?autoplay=1" }
    val youtuBe = Regex("").find(url)
    youtuBe?.groupValues?.getOrNull(1)?.let { return "https://www.youtube.com/embed/$it?autoplay=1" }
    // Twitch: channel or video -> player embed
    val twitchChannel = Regex("").find(url)
    if (twitchChannel != null) {
        val channel = twitchChannel.groupValues.getOrNull(1)
        if (channel != null) return "https://player.twitch.tv/?channel=$channel&parent=localhost"
    }
    // Only digits are captured, so "twitch.tv/videos/98765" gives the player URL with video=98765.
    val twitchVideo = Regex("""twitch\.tv/videos/(\d+)""").find(url)
    if (twitchVideo != null) {
        val videoId = twitchVideo.groupValues.getOrNull(1)
        if (videoId != null) return "https://player.twitch.tv/?video=$videoId&parent=localhost"
    }
    // Links that match none of the patterns pass through trimmed but otherwise unchanged.
    return url
}

/** Helper to find Activity from Context for fullscreen handling. */
private fun Context.findActivity(): Activity? {
    // Walks the ContextWrapper chain through baseContext. It returns null once it reaches a
    // context that is not a wrapper without having met an Activity.
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/** Build playback URL for a stream block. Prefers stream_name (embed.php) over stream_url. */
fun buildStreamPlaybackUrl(block: ApiService.StreamBlock, baseUrl: String): String? {
    return when {
        // A non-blank stream name wins even when streamUrl is also set. URLEncoder uses form
        // encoding, so a name like "my show" goes into the query as "my+show".
        !block.streamName.isNullOrBlank() -> {
            val base = baseUrl.trimEnd(*charArrayOf())
            "$base/stream/embed.php?stream=" + URLEncoder.encode(block.streamName, "UTF-8")
        }
        // Falls back to the rewritten link. For a non-blank URL, buildStreamEmbedUrl never returns
        // null, so the elvis branch is reached only in theory.
        !block.streamUrl.isNullOrBlank() -> buildStreamEmbedUrl(block.streamUrl) ?: block.streamUrl
        else -> null
    }
}

@Composable
fun StreamPlayer(
    loadUrl: String?,
    modifier: Modifier = Modifier
) {
    if (!loadUrl.isNullOrBlank()) {
        // Holds the WebView made by the factory so the dispose handler can reach it. It stays null
        // until the factory has run.
        val webViewRef = remember { mutableStateOf<WebView?>(null) }
        // Keyed on Unit, so the effect is not restarted when loadUrl changes. It disposes only
        // when this branch leaves composition, including when loadUrl turns blank.
        DisposableEffect(Unit) {
            onDispose {
                // Leaves fullscreen, pauses, stops and blanks the page at once so playback ends
                // right away. It then clears the ref so nothing else acts on this instance.
                webViewRef.value?.let { wv ->
                    (wv.webChromeClient as? FullscreenWebChromeClient)?.leaveFullscreenIfShown()
                    wv.onPause()
                    wv.stopLoading()
                    wv.loadUrl("about:blank")
                    webViewRef.value = null
                    // Detach and destroy the WebView after a delay
                    Handler(Looper.getMainLooper()).postDelayed({
                        try { (wv.parent as? ViewGroup)?.removeView(wv) } catch (_: Throwable) { }
                        try { wv.destroy() } catch (_: Throwable) { }
                    }, 1500)
                }
            }
        }
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    webViewRef.value = this
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Lets media start without a tap, which the autoplay=1 embed URLs rely on to
                    // begin playing on load.
                    settings.mediaPlaybackRequiresUserGesture = false
                    // Fullscreen video support when an Activity is available
                    val activity = ctx.findActivity()
                    webChromeClient = if (activity != null) {
                        FullscreenWebChromeClient(activity)
                    } else {
                        WebChromeClient()
                    }
                    // A plain WebViewClient keeps page navigations inside this WebView instead of
                    // handing them to another app.
                    webViewClient = WebViewClient()
                }
            },
            modifier = modifier,
            update = { webView ->
                if (webView.url != loadUrl) {
                    // Comparing against the current URL keeps recompositions from restarting
                    // playback when loadUrl has not changed.
                    webView.loadUrl(loadUrl)
                }
            }
        )
    } else {
        // Placeholder shown when there is no URL. It takes the caller's modifier, so it fills the
        // same space the player would.
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Select a stream",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
fun StreamWatchScreen(
    block: ApiService.StreamBlock,
    baseUrl: String,
    onNavigateBack: () -> Unit
) {
    // Recomputed on every recomposition of this screen; a null result leads StreamWatchContent to
    // show its error text.
    val loadUrl = buildStreamPlaybackUrl(block, baseUrl)
    StreamWatchContent(
        title = block.title,
        loadUrl = loadUrl,
        onNavigateBack = onNavigateBack
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StreamWatchContent(
    title: String,
    loadUrl: String?,
    onNavigateBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                }
            )
        }
    ) { padding ->
        if (!loadUrl.isNullOrBlank()) {
            // Unlike StreamPlayer, this view is torn down synchronously in onRelease, and its
            // update block calls loadUrl without checking the current URL.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.mediaPlaybackRequiresUserGesture = false
                        // Fullscreen video support when an Activity is available
                        val activity = ctx.findActivity()
                        webChromeClient = if (activity != null) {
                            FullscreenWebChromeClient(activity)
                        } else {
                            WebChromeClient()
                        }
                        webViewClient = WebViewClient()
                    }
                },
                update = { webView ->
                    webView.loadUrl(loadUrl)
                },
                // Leaving the screen ends the playback and frees the WebView.
                onRelease = { webView ->
                    (webView.webChromeClient as? FullscreenWebChromeClient)?.leaveFullscreenIfShown()
                    webView.onPause()
                    webView.loadUrl("about:blank")
                    webView.destroy()
                },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            )
        } else {
            // The error text is centred in the whole content area.
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No playback URL",
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
