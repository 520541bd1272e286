// Stand-in for the app's server (api/*.php), which can't be had here: an in-memory HTTP server on loopback,
// seeded from stubs/server/seed.json, computing every answer from what was posted. It also listens on an
// RTMP port that accepts the broadcast connections of the com.priralin stand-in. Ports: a free one each by default.
package com.mimevo.stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.random.Random

class StubServer(
    private val port: Int = Integer.getInteger("stub.server.port", 0),
    private val rtmpPort: Int = Integer.getInteger("stub.rtmp.port", 0),
    /** A voice peer without a join or heartbeat for this long drops out of its channel. */
    private val peerTimeoutMs: Long = 15_000
) {
    class HttpError(val status: Int, message: String) : Exception(message)

    private data class UserRec(val id: Int, val username: String, val password: String, val email: String?, val role: String, val createdAt: String)
    private data class FileRec(val filename: String, val originalName: String, val type: String, val size: Long, val bytes: ByteArray)
    private data class FlightRec(
        val id: Int, val userId: Int, val droneId: Int, val date: String, val duration: Int?, val location: String?,
        val latitude: Double?, val longitude: Double?, val weather: String?, val wind: String?, val notes: String?,
        val mapData: String?, val files: List<FileRec>, val createdAt: String
    )
    private data class GalleryRec(val file: FileRec, val userId: Int, val date: String)
    private data class ReservationRec(val id: Int, val userId: Int, val status: String, val createdAt: String, val form: JsonObject)
    private data class PeerRec(val peerId: String, val channel: Int, val displayName: String, val clientType: String, @Volatile var lastSeen: Long)
    private data class SignalRec(val id: Int, val from: String, val to: String, val type: String, val payload: String)

    private val gson: Gson = GsonBuilder().create()
    private val seed = JsonParser.parseString(
        javaClass.getResourceAsStream("/seed.json")!!.bufferedReader().readText()
    ).asJsonObject
    private val now get() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    private val users = seed.getAsJsonArray("users").map { it.asJsonObject }.map {
        UserRec(it["id"].asInt, it["username"].asString, it["password"].asString, it.str("email"), it["role"].asString, now)
    }
    private val drones = seed.getAsJsonArray("drones").map { it.asJsonObject }
    private val blocks = seed.getAsJsonArray("stream_blocks").map { it.asJsonObject }
    private val channels = seed.getAsJsonArray("voice_channels").map { it.asJsonObject }

    private val tokens = ConcurrentHashMap<String, Int>()
    private val uploads = ConcurrentHashMap<String, FileRec>()
    private val flights = Collections.synchronizedList(mutableListOf<FlightRec>())
    private val gallery = Collections.synchronizedList(mutableListOf<GalleryRec>())
    private val reservations = Collections.synchronizedList(mutableListOf<ReservationRec>())
    private val peers = ConcurrentHashMap<String, PeerRec>()
    private val signals = Collections.synchronizedList(mutableListOf<SignalRec>())
    /** Stream names announced by a publish on the RTMP port, while their connection stays open. */
    val liveStreams: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Every "publish" line received on the RTMP port: name, fps, video and audio bit rates. */
    val publishes: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val host = InetAddress.getLoopbackAddress().hostAddress
    private lateinit var http: HttpServer
    private lateinit var rtmp: ServerSocket
    private val rtmpClients: MutableSet<java.net.Socket> = ConcurrentHashMap.newKeySet()
    private var nextId = 1
    private fun newId() = synchronized(this) { nextId++ }

    val baseUrl get() = "http://$host:${http.address.port}"
    val rtmpListenPort get() = rtmp.localPort

    fun start(): StubServer {
        rtmp = ServerSocket(rtmpPort, 50, InetAddress.getLoopbackAddress())
        Thread({ acceptRtmp() }, "stub-rtmp").apply { isDaemon = true }.start()
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        stopRtmp()
    }

    /** Stops the RTMP port: a broadcast then finds it closed, and the live ones are dropped. */
    fun stopRtmp() {
        rtmp.close()
        rtmpClients.forEach { runCatching { it.close() } }
    }

    /** Checks a password and issues a token for that user. */
    fun login(username: String, password: String): String {
        val user = users.firstOrNull { it.username == username && it.password == password } ?: throw HttpError(401, "Invalid username or password")
        return UUID.randomUUID().toString().also { tokens[it] = user.id }
    }

    // ---------------------------------------------------------------- RTMP

    private fun acceptRtmp() {
        while (!rtmp.isClosed) {
            val socket = runCatching { rtmp.accept() }.getOrNull() ?: return
            rtmpClients.add(socket)
            Thread({
                var published: String? = null
                runCatching {
                    socket.getInputStream().bufferedReader().forEachLine { line ->
                        val parts = line.trim().split(" ")
                        if (parts[0] == "publish" && parts.size > 1) {
                            published = parts[1]
                            liveStreams.add(parts[1])
                            publishes.add(parts.drop(1).joinToString(" "))
                        }
                    }
                }
                published?.let { liveStreams.remove(it) }
                runCatching { socket.close() }
                rtmpClients.remove(socket)
            }, "stub-rtmp-client").apply { isDaemon = true }.start()
        }
    }

    // ---------------------------------------------------------------- HTTP

    private class Request(val exchange: HttpExchange, val body: ByteArray) {
        val method: String = exchange.requestMethod
        val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery.orEmpty())
        val contentType: String = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        fun json(): JsonObject = runCatching { JsonParser.parseString(String(body)).asJsonObject }.getOrNull() ?: throw HttpError(400, "Invalid JSON")
        fun form(): Map<String, String> = parseForm(String(body))
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val request = Request(exchange, exchange.requestBody.readBytes())
            val path = exchange.requestURI.path.trimStart('/')
            when {
                path.startsWith("uploads/") -> {
                    val file = uploads[path.removePrefix("uploads/")] ?: throw HttpError(404, "Not found")
                    send(exchange, 200, file.type, file.bytes)
                }
                path == "stream/embed.php" -> embed(exchange, request)
                else -> sendJson(exchange, 200, route(path, request))
            }
        } catch (e: HttpError) {
            sendJson(exchange, e.status, mapOf("success" to false, "error" to e.message))
        } catch (e: Exception) {
            sendJson(exchange, 500, mapOf("success" to false, "error" to (e.message ?: e.toString())))
        } finally {
            exchange.close()
        }
    }

    private fun route(path: String, r: Request): Any = when (path) {
        "api/auth/login.php" -> {
            val body = r.json()
            val token = login(body.str("username").orEmpty(), body.str("password").orEmpty())
            mapOf("success" to true, "token" to token, "user" to userJson(user(tokens[token]!!)))
        }
        "api/ping.php" -> mapOf("ok" to true, "time" to System.currentTimeMillis())
        "api/downlink_probe.php" -> Bytes(Random.nextBytes((r.query["bytes"]?.toIntOrNull() ?: 0).coerceIn(0, 8 shl 20)))
        "api/upload_probe.php" -> mapOf("ok" to true, "received" to r.body.size)
        else -> {
            val user = authorize(r.exchange)
            when (path) {
                "api/auth/me.php" -> userJson(user)
                "api/drones.php" -> mapOf("drones" to drones)
                "api/flights.php" -> when {
                    r.method == "POST" -> createFlight(user, r.json())
                    r.query["id"] != null -> flightDetail(user, r.query["id"]!!.toIntOrNull() ?: throw HttpError(400, "Bad id"))
                    else -> mapOf("flights" to visibleFlights(user, r.query["all"] == "1").map(::flightJson))
                }
                "api/uploads.php" -> {
                    val part = multipart(r).firstOrNull() ?: throw HttpError(400, "No file uploaded")
                    fileJson(storeUpload(part))
                }
                "api/gallery_upload.php" -> {
                    val parts = multipart(r)
                    if (parts.isEmpty()) throw HttpError(400, "No files uploaded")
                    val stored = parts.map(::storeUpload)
                    stored.forEach { gallery.add(GalleryRec(it, user.id, LocalDate.now().toString())) }
                    mapOf("success" to true, "count" to stored.size, "files" to stored.map(::fileJson))
                }
                "api/gallery.php" -> galleryJson(user, r.query["filter"])
                "api/profile.php" -> profileJson(user)
                "api/flight_reservations.php" -> if (r.method == "POST") createReservation(user, r.json()) else
                    mapOf("reservations" to visibleReservations(user).map(::reservationJson))
                "api/flight_reservation_pdf.php" -> {
                    val id = r.query["id"]?.toIntOrNull()
                    val rec = visibleReservations(user).firstOrNull { it.id == id } ?: throw HttpError(404, "Reservation not found")
                    Bytes(ReservationPdf.render(reservationLines(rec)), "application/pdf")
                }
                "api/stream_blocks.php" -> mapOf("blocks" to blocks.map(::blockJson), "stream_host" to "$host:${rtmp.localPort}")
                "api/voice_channels.php" -> mapOf("channels" to channels.map { c ->
                    c.deepCopy().apply { addProperty("member_count", livePeers(c["id"].asInt).size) }
                })
                "api/voice_room.php" -> voiceRoom(r)
                "api/voice_signaling.php" -> signaling(r)
                else -> throw HttpError(404, "No such endpoint: $path")
            }
        }
    }

    /** A raw answer instead of JSON. */
    private class Bytes(val bytes: ByteArray, val type: String = "application/octet-stream")

    private fun authorize(exchange: HttpExchange): UserRec {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val id = tokens[header.removePrefix("Bearer ").trim()] ?: throw HttpError(401, "Unauthorized")
        return user(id)
    }

    private fun user(id: Int) = users.first { it.id == id }
    private fun drone(id: Int) = drones.firstOrNull { it["id"].asInt == id }

    private fun userJson(u: UserRec) = mapOf("id" to u.id, "username" to u.username, "email" to u.email, "role" to u.role, "created_at" to u.createdAt)

    // ---------------------------------------------------------------- flights and files

    private fun visibleFlights(user: UserRec, all: Boolean) = synchronized(flights) {
        flights.filter { (all && user.role == "admin") || it.userId == user.id }.sortedByDescending { it.date }
    }

    private fun flightJson(f: FlightRec) = mapOf(
        "id" to f.id, "user_id" to f.userId, "username" to user(f.userId).username, "drone_id" to f.droneId,
        "drone_name" to drone(f.droneId)?.str("name"), "flight_date" to f.date, "flight_duration" to f.duration,
        "location" to f.location, "files_count" to f.files.size
    )

    private fun flightDetail(user: UserRec, id: Int): Any {
        val f = synchronized(flights) { flights.firstOrNull { it.id == id } }
        if (f == null || (f.userId != user.id && user.role != "admin")) throw HttpError(404, "Flight not found")
        return flightJson(f) + mapOf(
            "drone_model" to drone(f.droneId)?.str("model"), "latitude" to f.latitude, "longitude" to f.longitude,
            "weather_conditions" to f.weather, "wind" to f.wind, "notes" to f.notes, "map_data" to f.mapData,
            "files" to f.files.map(::fileJson)
        )
    }

    private fun createFlight(user: UserRec, body: JsonObject): Any {
        val droneId = body["drone_id"]?.asInt ?: 0
        if (drone(droneId) == null) throw HttpError(400, "Unknown drone")
        val date = body.str("flight_date")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "Flight date is required")
        val files = body.getAsJsonArray("files")?.map { f ->
            uploads[f.asJsonObject.str("filename")] ?: throw HttpError(400, "Unknown file ${f.asJsonObject.str("filename")}")
        }.orEmpty()
        val id = newId()
        flights.add(
            FlightRec(
                id, user.id, droneId, date, body["flight_duration"]?.asInt, body.str("location"),
                body["latitude"]?.asDouble, body["longitude"]?.asDouble, body.str("weather_conditions"),
                body.str("wind"), body.str("notes"), body.str("map_data"), files, now
            )
        )
        return mapOf("success" to true, "flight_id" to id)
    }

    private val allowedTypes = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp",
        "mp4" to "video/mp4", "mov" to "video/quicktime", "webm" to "video/webm", "mkv" to "video/x-matroska",
        "pdf" to "application/pdf", "txt" to "text/plain", "gpx" to "application/gpx+xml", "kml" to "application/vnd.google-earth.kml+xml"
    )

    private fun storeUpload(part: Part): FileRec {
        val ext = part.filename.substringAfterLast('.', "").lowercase()
        val type = allowedTypes[ext] ?: throw HttpError(400, "File type not allowed: ${part.filename}")
        if (part.bytes.size > 50 shl 20) throw HttpError(413, "File too large: ${part.filename}")
        val rec = FileRec("${UUID.randomUUID()}.$ext", part.filename, type, part.bytes.size.toLong(), part.bytes)
        uploads[rec.filename] = rec
        return rec
    }

    private fun fileJson(f: FileRec) = mapOf("filename" to f.filename, "original_name" to f.originalName, "type" to f.type, "size" to f.size)

    private fun galleryJson(user: UserRec, filter: String?): Any {
        val fromFlights = visibleFlights(user, false).flatMap { f -> f.files.map { Triple(it, f, f.date) } }
        val uploaded = synchronized(gallery) { gallery.filter { it.userId == user.id }.map { Triple(it.file, null as FlightRec?, it.date) } }
        val media = (fromFlights + uploaded).filter { (file, _, _) ->
            when (filter) {
                "images" -> file.type.startsWith("image/")
                "videos" -> file.type.startsWith("video/")
                else -> file.type.startsWith("image/") || file.type.startsWith("video/")
            }
        }
        return mapOf(
            "stats" to mapOf(
                "total_media" to media.size,
                "total_images" to media.count { it.first.type.startsWith("image/") },
                "total_videos" to media.count { it.first.type.startsWith("video/") },
                "flights_with_media" to media.mapNotNull { it.second?.id }.distinct().size
            ),
            "media" to media.map { (file, flight, date) ->
                mapOf(
                    "filename" to file.filename, "original_name" to file.originalName, "type" to file.type,
                    "is_image" to file.type.startsWith("image/"), "flight_id" to flight?.id, "flight_date" to date,
                    "location" to flight?.location, "username" to user.username,
                    "drone_name" to flight?.let { drone(it.droneId)?.str("name") }
                )
            }
        )
    }

    private fun profileJson(user: UserRec): Any {
        val own = visibleFlights(user, false)
        val total = own.sumOf { it.duration ?: 0 }
        return mapOf(
            "user" to userJson(user),
            "stats" to mapOf(
                "total_flights" to own.size, "total_duration" to total,
                "total_time_formatted" to "${total / 60}h ${total % 60}m",
                "first_flight" to own.minOfOrNull { it.date }, "last_flight" to own.maxOfOrNull { it.date }
            ),
            "drones_used" to own.groupBy { it.droneId }.map { (droneId, list) ->
                val d = drone(droneId)
                mapOf(
                    "display_name" to d?.str("name"), "drone_model_full" to d?.str("model"), "drone_image" to d?.str("image"),
                    "flight_count" to list.size, "total_minutes" to list.sumOf { it.duration ?: 0 }
                )
            },
            "flights" to own.map { f ->
                mapOf(
                    "id" to f.id, "flight_date" to f.date, "flight_duration" to f.duration, "location" to f.location,
                    "drone_name" to drone(f.droneId)?.str("name"), "drone_model" to drone(f.droneId)?.str("model"),
                    "created_at" to f.createdAt, "has_files" to f.files.isNotEmpty()
                )
            }
        )
    }

    // ---------------------------------------------------------------- reservations

    private fun visibleReservations(user: UserRec) = synchronized(reservations) {
        reservations.filter { it.userId == user.id || user.role == "admin" }.sortedByDescending { it.id }
    }

    private fun createReservation(user: UserRec, form: JsonObject): Any {
        val applicant = form.getAsJsonObject("applicant")
        val flight = form.getAsJsonObject("flight")
        if (applicant?.str("first_name").isNullOrBlank() || applicant?.str("last_name").isNullOrBlank() ||
            flight?.str("planned_date_start").isNullOrBlank()
        ) throw HttpError(400, "Applicant name and planned start are required")
        if ((form.getAsJsonArray("bpla")?.size() ?: 0) == 0) throw HttpError(400, "At least one UAV is required")
        val rec = ReservationRec(newId(), user.id, "pending", now, form)
        reservations.add(rec)
        return mapOf("success" to true, "reservation_id" to rec.id, "status" to rec.status)
    }

    private fun reservationJson(r: ReservationRec): Any {
        val applicant = r.form.getAsJsonObject("applicant")
        val flight = r.form.getAsJsonObject("flight")
        return mapOf(
            "id" to r.id, "status" to r.status, "created_at" to r.createdAt,
            "applicant_name" to "${applicant.str("first_name")} ${applicant.str("last_name")}",
            "planned_date_start" to flight.str("planned_date_start"), "planned_date_end" to flight.str("planned_date_end"),
            "form_data" to r.form
        )
    }

    private fun reservationLines(r: ReservationRec): List<String> {
        fun section(name: String) = r.form.getAsJsonObject(name) ?: JsonObject()
        fun values(o: JsonObject) = o.entrySet().filter { !it.value.isJsonNull && it.value.asString.isNotBlank() }
            .joinToString(", ") { "${it.key}: ${it.value.asString}" }
        val applicant = section("applicant")
        return listOf(
            "Flight reservation #${r.id} (${r.status})",
            "Created: ${r.createdAt}",
            "Applicant: ${applicant.str("first_name")} ${applicant.str("last_name")}",
            "Applicant details: ${values(applicant)}",
            "Flight: ${values(section("flight"))}",
            "Task: ${values(section("task"))}",
            "Communication: ${values(section("communication"))}",
            "Coordinates: ${values(section("coordinates"))}"
        ) + r.form.getAsJsonArray("operators")?.toList().orEmpty().mapIndexed { i, o -> "Operator ${i + 1}: ${values(o.asJsonObject)}" } +
            r.form.getAsJsonArray("bpla")?.toList().orEmpty().mapIndexed { i, o -> "UAV ${i + 1}: ${values(o.asJsonObject)}" }
    }

    // ---------------------------------------------------------------- streams

    private fun blockJson(b: JsonObject): Any {
        val name = b.str("stream_name")
        val canStream = b["can_stream"]?.asBoolean ?: false
        return mapOf(
            "id" to b["id"].asInt, "title" to b.str("title"), "stream_name" to name, "stream_url" to b.str("stream_url"),
            "can_stream" to canStream,
            "rtmp_url" to if (canStream && name != null) "rtmp://$host:${rtmp.localPort}/live/$name" else null,
            "is_live" to (name != null && name in liveStreams)
        )
    }

    private fun embed(exchange: HttpExchange, r: Request) {
        val name = r.query["stream"].orEmpty()
        val state = if (name in liveStreams) "Live" else "Offline"
        val html = "<!DOCTYPE html><html><body><h1>${name.replace("<", "&lt;")}</h1><p>$state</p></body></html>"
        send(exchange, 200, "text/html; charset=utf-8", html.toByteArray())
    }

    // ---------------------------------------------------------------- voice

    private fun livePeers(channel: Int): List<PeerRec> {
        val limit = System.currentTimeMillis() - peerTimeoutMs
        peers.values.removeIf { it.lastSeen < limit }
        return peers.values.filter { it.channel == channel }.sortedBy { it.peerId }
    }

    private fun peersJson(channel: Int) = mapOf("peers" to livePeers(channel).map {
        mapOf("peer_id" to it.peerId, "display_name" to it.displayName, "client_type" to it.clientType)
    })

    private fun voiceRoom(r: Request): Any {
        if (r.method != "POST") return peersJson(r.query["channel"]?.toIntOrNull() ?: throw HttpError(400, "channel is required"))
        val form = r.form()
        val channel = form["channel"]?.toIntOrNull() ?: throw HttpError(400, "channel is required")
        if (channels.none { it["id"].asInt == channel }) throw HttpError(404, "No such channel")
        val peerId = form["peer_id"]?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "peer_id is required")
        when (form["action"]) {
            "join", "heartbeat" -> {
                val existing = peers[peerId]
                if (existing != null && existing.channel == channel) existing.lastSeen = System.currentTimeMillis()
                else peers[peerId] = PeerRec(peerId, channel, form["display_name"] ?: peerId, form["client_type"] ?: "web", System.currentTimeMillis())
            }
            "leave" -> {
                peers.remove(peerId)
                synchronized(signals) { signals.removeIf { it.to == peerId } }
            }
            else -> throw HttpError(400, "Unknown action")
        }
        return peersJson(channel)
    }

    private fun signaling(r: Request): Any {
        if (r.method != "POST") {
            val peerId = r.query["peer_id"] ?: throw HttpError(400, "peer_id is required")
            val after = r.query["after"]?.toIntOrNull() ?: 0
            return mapOf("messages" to synchronized(signals) { signals.filter { it.to == peerId && it.id > after } }.map {
                mapOf("id" to it.id, "from_peer_id" to it.from, "to_peer_id" to it.to, "type" to it.type, "payload" to it.payload)
            })
        }
        val body = r.json()
        val from = body.str("from_peer_id") ?: throw HttpError(400, "from_peer_id is required")
        val to = body.str("to_peer_id") ?: throw HttpError(400, "to_peer_id is required")
        val type = body.str("type") ?: throw HttpError(400, "type is required")
        val payload = body["payload"]?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""
        val rec = SignalRec(newId(), from, to, type, payload)
        signals.add(rec)
        return mapOf("ok" to true, "id" to rec.id)
    }

    // ---------------------------------------------------------------- wire helpers

    private fun sendJson(exchange: HttpExchange, status: Int, body: Any) {
        if (body is Bytes) return send(exchange, status, body.type, body.bytes)
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(body).toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    class Part(val filename: String, val bytes: ByteArray)

    private fun multipart(r: Request): List<Part> {
        val boundary = r.contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() }
            ?: throw HttpError(400, "Expected multipart/form-data")
        val text = String(r.body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { chunk ->
            val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            // The body is read as ISO-8859-1 so that the file bytes come through as they came; the part's
            // headers (its filename) are UTF-8, as OkHttp writes them.
            val headers = String(chunk.substring(0, headerEnd).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            Part(filename, chunk.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    companion object {
        private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
        private fun parseForm(raw: String): Map<String, String> = raw.split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
    }
}
