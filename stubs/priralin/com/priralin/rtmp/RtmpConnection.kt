// Stand-in for the PriraLin RTMP library (not served by any registry): only the members the services call.
// connect() opens a real TCP connection to the URL's host and port (1935 when none is given) and reports
// NetConnection.Connect.Success or .Failed from the connection thread; close() reports .Closed on its caller's,
// a connection that the server closes reports .Closed from its reading thread, and a close() during the
// connect ends it there.
package com.priralin.rtmp

import com.priralin.rtmp.event.Event
import com.priralin.rtmp.event.IEventListener
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

class RtmpConnection {
    private val listeners = CopyOnWriteArrayList<Pair<String, IEventListener>>()
    @Volatile private var socket: Socket? = null
    private var closed = false

    fun addEventListener(type: String, listener: IEventListener) {
        listeners.add(type to listener)
    }

    fun connect(url: String) {
        Thread({
            try {
                val uri = URI(url)
                val s = Socket()
                s.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 1935), 5000)
                if (!open(s)) return@Thread s.close()
                send("connect ${uri.path}")
                status("NetConnection.Connect.Success")
                // The server sends nothing back; the read ends when it closes the connection.
                runCatching { s.getInputStream().read() }
                if (takeSocket(s)) status("NetConnection.Connect.Closed")
            } catch (e: Exception) {
                status("NetConnection.Connect.Failed")
            }
        }, "rtmp-connect").start()
    }

    internal fun send(line: String) {
        val out: OutputStream = socket?.getOutputStream() ?: throw IllegalStateException("not connected")
        out.write("$line\n".toByteArray())
        out.flush()
    }

    internal fun status(code: String) {
        val event = Event(mapOf("code" to code, "level" to if (code.endsWith("Failed")) "error" else "status"))
        listeners.filter { it.first == "rtmpStatus" }.forEach { it.second.handleEvent(event) }
    }

    /** Takes [s] as the open socket, unless close() came first. */
    @Synchronized
    private fun open(s: Socket): Boolean = (!closed).also { if (it) socket = s }

    /** Whether [s] was still the open socket: only one of close() and the server's close reports it. */
    @Synchronized
    private fun takeSocket(s: Socket?): Boolean = (s != null && socket === s).also { if (it) socket = null }

    fun close() {
        val s = synchronized(this) { closed = true; socket }
        if (!takeSocket(s)) return
        runCatching { s!!.close() }
        status("NetConnection.Connect.Closed")
    }
}
