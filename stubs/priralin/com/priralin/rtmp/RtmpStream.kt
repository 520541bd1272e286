// Stand-in for the PriraLin RTMP library (not served by any registry): only the members the services call.
// publish() announces the stream name on the connection and reports NetStream.Publish.Start.
package com.priralin.rtmp

import android.content.Context

class RtmpStream(private val context: Context, private val connection: RtmpConnection) {
    val videoSetting = VideoSetting()
    val audioSetting = AudioSetting()
    var publishedName: String? = null
        private set

    class VideoSetting {
        var frameRate = 30; private set
        var bitRate = 2_000_000; private set
        var iFrameInterval = 2; private set
        fun setFrameRate(value: Int) { frameRate = value }
        fun setBitRate(value: Int) { bitRate = value }
        fun setIFrameInterval(value: Int) { iFrameInterval = value }
    }

    class AudioSetting {
        var bitRate = 64_000; private set
        fun setBitRate(value: Int) { bitRate = value }
    }

    fun publish(name: String) {
        Thread({
            try {
                connection.send("publish $name ${videoSetting.frameRate} ${videoSetting.bitRate} ${audioSetting.bitRate}")
                publishedName = name
                connection.status("NetStream.Publish.Start")
            } catch (e: Exception) {
                connection.status("NetStream.Publish.Failed")
            }
        }, "rtmp-publish").start()
    }

    fun close() {
        publishedName = null
    }
}
