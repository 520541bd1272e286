// Stand-in for the PriraLin capture library's screen source: a plain device stand-in over a granted MediaProjection.
package com.priralin.media.source

import android.content.Context
import android.media.projection.MediaProjection

class MediaProjectionSource(context: Context, private val projection: MediaProjection) : Source() {
    override fun close() {
        super.close()
        projection.stop()
    }
}
