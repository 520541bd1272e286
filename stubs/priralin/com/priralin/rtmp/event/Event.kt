// Stand-in for the PriraLin RTMP library (not served by any registry): only the members the services call.
package com.priralin.rtmp.event

/** An event of [type] with its payload, e.g. type "rtmpStatus" and data {"code": ..., "level": ...}. */
class Event(val type: String, val data: Any?)
