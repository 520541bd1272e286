// Stand-in for the PriraLin RTMP library (not served by any registry): only the members the services call.
package com.priralin.rtmp.event

interface IEventListener {
    fun handleEvent(event: Event)
}
