// Stand-in for the PriraLin capture library's camera source: a plain device stand-in.
package com.priralin.media.source

import android.content.Context

class Camera2Source(context: Context) : Source()
