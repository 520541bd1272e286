// Stand-in for the PriraLin capture library's microphone source: a plain device stand-in.
package com.priralin.media.source

import android.content.Context

class AudioRecordSource(context: Context) : Source()
