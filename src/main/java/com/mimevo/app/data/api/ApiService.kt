/*
 * Declares the app's HTTP API as a Retrofit interface of suspend functions, with the Gson request
 * and response classes nested inside it. Each call returns a Response, so the caller reads the
 * status code and body itself, and failed calls do not throw. Paths are relative and resolve
 * against whatever base URL builds the Retrofit instance. JSON keys are matched either through
 * @SerializedName or through property names written in snake_case, such as drone_id or
 * drones_used. A flight's files can be uploaded one by one with uploadFile, and the returned
 * UploadedFile objects passed in CreateFlightRequest.files. Voice rooms pair form-encoded room
 * actions with JSON signaling messages.
 */
package com.mimevo.app.data.api

import com.mimevo.app.data.model.Drone
import com.mimevo.app.data.model.Flight
import com.mimevo.app.data.model.FlightDetail
import com.mimevo.app.data.model.UploadedFile
import com.mimevo.app.data.model.User
import com.google.gson.annotations.SerializedName
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Paths such as api/flights.php and api/voice_room.php serve both GET and POST here, so the HTTP
 * method and parameters alone choose the server action.
 */
interface ApiService {
    /**
     * The credentials travel as a JSON body built by the converter. On failure the server can
     * still answer with success false and an error text instead of a token.
     */
    @POST("api/auth/login.php")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    /**
     * Takes no parameters and returns the User object directly, with no wrapper class.
     */
    @GET("api/auth/me.php")
    suspend fun me(): Response<User>

    @GET("api/drones.php")
    suspend fun getDrones(): Response<DronesResponse>

    /**
     * When all is null, Retrofit leaves the query parameter out entirely, so the default request
     * has no all key. Passing 1 sends all=1.
     */
    @GET("api/flights.php")
    suspend fun getFlights(
        @Query("all") all: Int? = null
    ): Response<FlightsResponse>

    /**
     * Hits the same path as getFlights, but the id query makes the server return a single
     * FlightDetail rather than a list.
     */
    @GET("api/flights.php")
    suspend fun getFlight(@Query("id") id: Int): Response<FlightDetail>

    /**
     * Posts to the same path as the flight GETs. The response carries the new flight_id only when
     * success is true.
     */
    @POST("api/flights.php")
    suspend fun createFlight(@Body body: CreateFlightRequest): Response<CreateFlightResponse>

    @Multipart
    @POST("api/uploads.php")
    suspend fun uploadFile(@Part file: MultipartBody.Part): Response<UploadedFile>

    /**
     * Each element of the list becomes its own part in a single multipart request. The response
     * reports how many files were stored and for which flight.
     */
    @Multipart
    @POST("api/gallery_upload.php")
    suspend fun uploadGalleryFiles(@Part files: List<MultipartBody.Part>): Response<GalleryUploadResponse>

    @GET("api/flight_reservations.php")
    suspend fun getFlightReservations(): Response<FlightReservationsResponse>

    /**
     * The request nests the same section classes that FlightReservationFormData uses when reading
     * reservations.
     */
    @POST("api/flight_reservations.php")
    suspend fun createFlightReservation(@Body body: CreateFlightReservationRequest): Response<CreateFlightReservationResponse>

    @GET("api/profile.php")
    suspend fun getProfile(): Response<ProfileResponse>

    /**
     * A null filter omits the query parameter, so the server applies its default listing.
     */
    @GET("api/gallery.php")
    suspend fun getGallery(@Query("filter") filter: String? = null): Response<GalleryResponse>

    @GET("api/stream_blocks.php")
    suspend fun getStreamBlocks(): Response<StreamBlocksResponse>

    // Голосовые чаты
    @GET("api/voice_channels.php")
    suspend fun getVoiceChannels(): Response<VoiceChannelsResponse>

    /**
     * Returns the peers currently in the given channel. The caller's own peer may be among them.
     */
    @GET("api/voice_room.php")
    suspend fun getVoiceRoomPeers(@Query("channel") channelId: Int): Response<VoiceRoomPeersResponse>

    /**
     * Sends as form fields, not JSON. client_type defaults to "android", so callers usually pass
     * only the channel, identity and action, and get back the room's peer list.
     */
    @FormUrlEncoded
    @POST("api/voice_room.php")
    suspend fun voiceRoomAction(
        @Field("channel") channelId: Int,
        @Field("peer_id") peerId: String,
        @Field("display_name") displayName: String,
        @Field("action") action: String,
        @Field("client_type") clientType: String = "android"
    ): Response<VoiceRoomPeersResponse>

    // Сигналинг (voice_signaling)
    @GET("api/voice_signaling.php")
    suspend fun getSignalingMessages(
        @Query("peer_id") peerId: String,
        @Query("after") after: Int = 0
    ): Response<SignalingMessagesResponse>

    /**
     * Sends as a JSON body. Gson serializes the Any payload by its runtime type, so a map becomes
     * a nested object and a String becomes a JSON string.
     */
    @POST("api/voice_signaling.php")
    suspend fun sendSignalingMessage(@Body body: SignalingSendRequest): Response<SignalingResponse>

    // Модели
    data class LoginRequest(val username: String, val password: String)

    /**
     * Every property except success is nullable, so a failed login can leave token and user unset.
     */
    data class LoginResponse(
        val success: Boolean,
        val token: String? = null,
        val user: User? = null,
        val error: String? = null
    )

    /**
     * Unwraps a JSON object whose only key is drones; the same pattern applies to flights below.
     */
    data class DronesResponse(val drones: List<Drone>)

    data class FlightsResponse(val flights: List<Flight>)

    // Галерея
    data class GalleryMedia(
        val filename: String,
        @SerializedName("original_name") val originalName: String?,
        val type: String?,
        @SerializedName("is_image") val isImage: Boolean,
        @SerializedName("flight_id") val flightId: Int? = null,
        @SerializedName("flight_date") val flightDate: String,
        val location: String?,
        val username: String?,
        @SerializedName("drone_name") val droneName: String?
    )

    /**
     * Holds aggregate counts that the server sends alongside the media list.
     */
    data class GalleryStats(
        @SerializedName("total_media") val totalMedia: Int,
        @SerializedName("total_images") val totalImages: Int,
        @SerializedName("total_videos") val totalVideos: Int,
        @SerializedName("flights_with_media") val flightsWithMedia: Int
    )

    /**
     * Both stats and media are non-null types with no defaults, so the server is expected to send
     * both keys.
     */
    data class GalleryResponse(
        val stats: GalleryStats,
        val media: List<GalleryMedia>
    )

    data class CreateFlightRequest(
        val drone_id: Int,
        val flight_date: String,
        val flight_duration: Int? = null,
        val location: String? = null,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val weather_conditions: String? = null,
        val wind: String? = null,
        val notes: String? = null,
        val files: List<UploadedFile>? = null,
        val map_data: String? = null
    )

    /**
     * flight_id is filled on success, and error is filled on failure.
     */
    data class CreateFlightResponse(
        val success: Boolean,
        val flight_id: Int? = null,
        val error: String? = null
    )

    /**
     * Every property has a default, so Kotlin generates a no-argument constructor that Gson uses.
     * When the reservations key is missing, the list stays empty instead of null.
     */
    data class FlightReservationsResponse(
        val reservations: List<FlightReservationItem> = emptyList(),
        val error: String? = null
    )

    /**
     * The planned dates appear both here at the top level and again inside form_data.flight, so
     * the server sends the same information in two places.
     */
    data class FlightReservationItem(
        val id: Int,
        val status: String,
        @SerializedName("created_at") val createdAt: String,
        @SerializedName("applicant_name") val applicantName: String? = null,
        @SerializedName("planned_date_start") val plannedDateStart: String? = null,
        @SerializedName("planned_date_end") val plannedDateEnd: String? = null,
        @SerializedName("form_data") val formData: FlightReservationFormData
    )

    /**
     * Because every section has a default, a form_data object missing a section still yields an
     * empty section object rather than null.
     */
    data class FlightReservationFormData(
        val applicant: ReservationApplicant = ReservationApplicant(),
        val flight: ReservationFlight = ReservationFlight(),
        val task: ReservationTask = ReservationTask(),
        val communication: ReservationCommunication = ReservationCommunication(),
        val coordinates: ReservationCoordinates = ReservationCoordinates(),
        val operators: List<ReservationOperator> = emptyList(),
        val bpla: List<ReservationBpla> = emptyList()
    )

    /**
     * All fields default to empty strings, and Gson keeps those defaults for keys the server
     * omits, thanks to the generated no-argument constructor.
     */
    data class ReservationApplicant(
        @SerializedName("first_name") val firstName: String = "",
        @SerializedName("last_name") val lastName: String = "",
        val rank: String = "",
        @SerializedName("application_date") val applicationDate: String = "",
        val phone: String = "",
        @SerializedName("nbs_unit") val nbsUnit: String = "",
        @SerializedName("subunit_name") val subunitName: String = ""
    )

    /**
     * The three restriction zones are separate string fields, not a list, matching the server's
     * flat keys.
     */
    data class ReservationFlight(
        @SerializedName("restriction_zone_1") val restrictionZone1: String = "",
        @SerializedName("restriction_zone_2") val restrictionZone2: String = "",
        @SerializedName("restriction_zone_3") val restrictionZone3: String = "",
        @SerializedName("planned_date_start") val plannedDateStart: String = "",
        @SerializedName("planned_date_end") val plannedDateEnd: String = ""
    )

    data class ReservationTask(
        @SerializedName("flight_purpose") val flightPurpose: String = "",
        val poc: String = ""
    )

    data class ReservationCommunication(
        @SerializedName("freq_uav_control") val freqUavControl: String = "",
        @SerializedName("freq_uav_video") val freqUavVideo: String = "",
        @SerializedName("freq_personnel") val freqPersonnel: String = "",
        @SerializedName("call_sign") val callSign: String = ""
    )

    /**
     * The map data and the flight zones are carried as plain strings, without being parsed into
     * structures here.
     */
    data class ReservationCoordinates(
        @SerializedName("map_data") val mapData: String = "",
        @SerializedName("flight_zones") val flightZones: String = ""
    )

    data class ReservationOperator(
        @SerializedName("first_name") val firstName: String = "",
        @SerializedName("last_name") val lastName: String = "",
        val rank: String = "",
        val phone: String = "",
        @SerializedName("nbs_unit") val nbsUnit: String = "",
        @SerializedName("subunit_name") val subunitName: String = "",
        @SerializedName("pilot_registration_number") val pilotRegistrationNumber: String = "",
        @SerializedName("license_type") val licenseType: String = ""
    )

    data class ReservationBpla(
        val type: String = "",
        val model: String = "",
        val serial: String = "",
        @SerializedName("remote_serial") val remoteSerial: String = "",
        @SerializedName("unit_affiliation") val unitAffiliation: String = "",
        @SerializedName("email_account") val emailAccount: String = "",
        val notes: String = ""
    )

    /**
     * The first five sections have no defaults and must be supplied, while operators and bpla may
     * be left empty.
     */
    data class CreateFlightReservationRequest(
        val applicant: ReservationApplicant,
        val flight: ReservationFlight,
        val task: ReservationTask,
        val communication: ReservationCommunication,
        val coordinates: ReservationCoordinates,
        val operators: List<ReservationOperator> = emptyList(),
        val bpla: List<ReservationBpla> = emptyList()
    )

    /**
     * reservation_id and status come back only when the reservation was created.
     */
    data class CreateFlightReservationResponse(
        val success: Boolean = false,
        @SerializedName("reservation_id") val reservationId: Int? = null,
        val status: String? = null,
        val error: String? = null
    )

    /**
     * count defaults to 0 and success to false when those keys are missing from the response.
     */
    data class GalleryUploadResponse(
        val success: Boolean = false,
        @SerializedName("flight_id") val flightId: Int? = null,
        val count: Int = 0,
        val files: List<UploadedFile>? = null,
        val error: String? = null
    )

    /**
     * Mixes a non-null role with a nullable created_at, matching what the profile endpoint sends.
     */
    data class ProfileUser(
        val id: Int,
        val username: String,
        val email: String? = null,
        val role: String,
        @SerializedName("created_at") val createdAt: String?
    )

    /**
     * total_duration is a raw number, and total_time_formatted is a display string prepared by the
     * server.
     */
    data class ProfileStats(
        @SerializedName("total_flights") val totalFlights: Int,
        @SerializedName("total_duration") val totalDuration: Int,
        @SerializedName("total_time_formatted") val totalTimeFormatted: String,
        @SerializedName("first_flight") val firstFlight: String?,
        @SerializedName("last_flight") val lastFlight: String?
    )

    /**
     * Summarizes each drone the user has flown, with its flight count and total minutes.
     */
    data class ProfileDrone(
        @SerializedName("display_name") val displayName: String,
        @SerializedName("drone_model_full") val droneModelFull: String?,
        @SerializedName("drone_image") val droneImage: String?,
        @SerializedName("flight_count") val flightCount: Int,
        @SerializedName("total_minutes") val totalMinutes: Int
    )

    /**
     * has_files defaults to false for flights without that key.
     */
    data class ProfileFlight(
        val id: Int,
        @SerializedName("flight_date") val flightDate: String,
        @SerializedName("flight_duration") val flightDuration: Int?,
        val location: String?,
        @SerializedName("drone_name") val droneName: String?,
        @SerializedName("drone_model") val droneModel: String?,
        @SerializedName("created_at") val createdAt: String?,
        @SerializedName("has_files") val hasFiles: Boolean = false
    )

    /**
     * drones_used has no annotation, because its property name already matches the JSON key.
     */
    data class ProfileResponse(
        val user: ProfileUser,
        val stats: ProfileStats,
        val drones_used: List<ProfileDrone>,
        val flights: List<ProfileFlight>
    )

    /**
     * The stream, RTMP and live fields are nullable, while can_stream is always expected to be
     * present.
     */
    data class StreamBlock(
        val id: Int,
        val title: String,
        @SerializedName("stream_name") val streamName: String?,
        @SerializedName("stream_url") val streamUrl: String?,
        @SerializedName("can_stream") val canStream: Boolean,
        @SerializedName("rtmp_url") val rtmpUrl: String?,
        @SerializedName("is_live") val isLive: Boolean? = null
    )

    /**
     * stream_host is returned once for all blocks rather than repeated on each block.
     */
    data class StreamBlocksResponse(
        val blocks: List<StreamBlock>,
        @SerializedName("stream_host") val streamHost: String
    )

    /**
     * member_count defaults to 0, and the description and permission type are optional.
     */
    data class VoiceChannel(
        val id: Int,
        val name: String,
        val description: String? = null,
        @SerializedName("permission_type") val permissionType: String? = null,
        @SerializedName("member_count") val memberCount: Int = 0
    )

    data class VoiceChannelsResponse(val channels: List<VoiceChannel>)

    /**
     * The peer's client type defaults to "web", while voiceRoomAction announces this app as
     * "android".
     */
    data class VoicePeer(
        @SerializedName("peer_id") val peerId: String,
        @SerializedName("display_name") val displayName: String,
        @SerializedName("client_type") val clientType: String = "web"
    )

    data class VoiceRoomPeersResponse(
        val peers: List<VoicePeer>,
        val error: String? = null
    )

    /**
     * A caller can pass the highest id it has seen as the after argument of getSignalingMessages.
     * The payload arrives as a string, even though it is sent as Any.
     */
    data class SignalingMessage(
        val id: Int,
        @SerializedName("from_peer_id") val fromPeerId: String,
        @SerializedName("to_peer_id") val toPeerId: String,
        val type: String,
        val payload: String
    )

    data class SignalingMessagesResponse(
        val messages: List<SignalingMessage>,
        val error: String? = null
    )

    /**
     * The payload is declared as Any, so structured session data can be sent without first
     * converting it to a string.
     */
    data class SignalingSendRequest(
        @SerializedName("from_peer_id") val fromPeerId: String,
        @SerializedName("to_peer_id") val toPeerId: String,
        val type: String,
        val payload: Any
    )

    /**
     * Every field is nullable, so a caller must check ok or error explicitly.
     */
    data class SignalingResponse(
        val ok: Boolean? = null,
        val id: Int? = null,
        val error: String? = null
    )
}
