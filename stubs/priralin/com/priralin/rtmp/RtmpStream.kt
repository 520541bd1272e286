// Stand-in for the PriraLin RTMP library (not served by any registry): only the members the services call.
// publish() announces the stream name on the connection and reports NetStream.Publish.Start.
package com.priralin.rtmp

import android.content.Context

class RtmpStream(context: Context, private val connection: RtmpConnection) {
    val videoSetting = VideoSetting()
    val audioSetting = AudioSetting()

    class VideoSetting {
        var frameRate = 30; private set
        var bitRate = 2_000_000; private set
        fun setFrameRate(value: Int) { frameRate = value }
        fun setBitRate(value: Int) { bitRate = value }
        /** The key frame interval only matters to an encoder, which the stand-in has none of. */
        fun setIFrameInterval(value: Int) {}
    }

    class AudioSetting {
        var bitRate = 64_000; private set
        fun setBitRate(value: Int) { bitRate = value }
    }

    fun publish(name: String) {
        Thread({
            try {
                // A text line, not the RTMP publish command that an RTMP client sends on a created
                // stream.
                connection.send("publish $name ${videoSetting.frameRate} ${videoSetting.bitRate} ${audioSetting.bitRate}")
                connection.status("NetStream.Publish.Start")
            } catch (e: Exception) {
                connection.status("NetStream.Publish.Failed")
            }
        }, "rtmp-publish").start()
    }

    fun close() {}
}
