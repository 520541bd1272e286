// Stand-in for the PriraLin capture library (not served by any registry): only the members the services call.
// It keeps the attached sources and the output frame; the sources are plain device stand-ins.
package com.priralin.media

import android.content.Context
import android.graphics.Rect
import com.priralin.media.source.Source
import com.priralin.rtmp.RtmpStream

class MediaMixer(private val context: Context) {
    val screen = Screen()
    val outputs = mutableListOf<RtmpStream>()
    val videoSources = mutableMapOf<Int, Source>()
    val audioSources = mutableMapOf<Int, Source>()
    var isRunning = false
        private set

    class Screen {
        var frame = Rect()
            private set
        fun setFrame(rect: Rect) { frame = rect }
    }

    fun registerOutput(stream: RtmpStream) { outputs.add(stream) }

    fun attachVideo(track: Int, source: Source): Result<Unit> = runCatching { source.open(); videoSources[track] = source }

    fun attachAudio(track: Int, source: Source): Result<Unit> = runCatching { source.open(); audioSources[track] = source }

    fun startRunning() { isRunning = true }

    fun stopRunning() { isRunning = false }

    fun dispose() {
        (videoSources.values + audioSources.values).forEach { it.close() }
        videoSources.clear(); audioSources.clear(); outputs.clear()
    }
}
