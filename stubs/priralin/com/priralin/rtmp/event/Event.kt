// Stand-in for the PriraLin RTMP library (not served by any registry): only the members the services call.
package com.priralin.rtmp.event

/** An event's payload, e.g. {"code": ..., "level": ...} for an "rtmpStatus" event. */
class Event(val data: Any?)
