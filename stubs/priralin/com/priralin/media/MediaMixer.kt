// Stand-in for the PriraLin capture library (not served by any registry): only the members the services call.
// It opens and keeps the attached sources, and closes them on dispose; the sources are plain device stand-ins.
package com.priralin.media

import android.content.Context
import android.graphics.Rect
import com.priralin.media.source.Source
import com.priralin.rtmp.RtmpStream

class MediaMixer(context: Context) {
    val screen = Screen()
    private val videoSources = mutableMapOf<Int, Source>()
    private val audioSources = mutableMapOf<Int, Source>()

    class Screen {
        fun setFrame(rect: Rect) {}
    }

    fun registerOutput(stream: RtmpStream) {}

    fun attachVideo(track: Int, source: Source): Result<Unit> = runCatching { source.open(); videoSources[track] = source }

    fun attachAudio(track: Int, source: Source): Result<Unit> = runCatching { source.open(); audioSources[track] = source }

    fun startRunning() {}

    fun stopRunning() {}

    fun dispose() {
        (videoSources.values + audioSources.values).forEach { it.close() }
        videoSources.clear(); audioSources.clear()
    }
}
