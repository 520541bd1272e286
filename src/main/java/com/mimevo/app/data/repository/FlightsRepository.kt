/*
 * Every method here is a thin mapping over apiCall: it builds the request and unwraps the list or
 * field the screens need. The create calls also check the answer's success flag with failIf, since
 * the server can refuse in a 2xx body. Files go up as multipart parts built by filePart, and the
 * UploadedFile that uploadFile returns can then be listed in createFlight's request.
 */
package com.mimevo.app.data.repository

import com.mimevo.app.data.api.ApiService
import com.mimevo.app.data.model.Drone
import com.mimevo.app.data.model.Flight
import com.mimevo.app.data.model.FlightDetail
import com.mimevo.app.data.model.UploadedFile
import java.io.File
import java.net.URLConnection
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * The server's flights, drones, gallery, stream blocks, voice channels and reservations, each call
 * a Result that carries the server's error text on failure.
 */
class FlightsRepository {

    // "all" is sent only for show-all; without it the server lists the user's own flights.
    suspend fun getFlights(showAll: Boolean): Result<List<Flight>> =
        apiCall { getFlights(if (showAll) 1 else null) }.map { it.flights }

    /**
     * The whole flight, files and map data included, comes back unwrapped.
     */
    suspend fun getFlight(id: Int): Result<FlightDetail> = apiCall { getFlight(id) }

    /**
     * Only the drones list is kept from the answer.
     */
    suspend fun getDrones(): Result<List<Drone>> = apiCall { getDrones() }.map { it.drones }

    /**
     * One file in a "file" part; the answer describes the stored file.
     */
    suspend fun uploadFile(file: File): Result<UploadedFile> =
        apiCall { uploadFile(filePart("file", file)) }

    /**
     * Succeeds with the new flight's id, never with a flight object.
     */
    suspend fun createFlight(
        droneId: Int,
        flightDate: String,
        flightDuration: Int?,
        location: String?,
        latitude: Double?,
        longitude: Double?,
        weatherConditions: String?,
        wind: String?,
        notes: String?,
        files: List<UploadedFile>,
        mapData: String?
    ): Result<Int> = apiCall {
        createFlight(
            ApiService.CreateFlightRequest(
                drone_id = droneId,
                flight_date = flightDate,
                flight_duration = flightDuration,
                location = location,
                latitude = latitude,
                longitude = longitude,
                weather_conditions = weatherConditions,
                wind = wind,
                notes = notes,
                files = files,
                map_data = mapData
            )
        )
    }.mapCatching { response ->
        // A 2xx answer can still refuse the flight: success false, or no id.
        failIf(
            failed = !response.success || response.flight_id == null,
            error = response.error,
            fallback = "Flight create failed"
        )
        // Cannot throw: failIf has already failed the call when the id is null.
        response.flight_id!!
    }

    /**
     * The whole response, stats and media, goes to the caller.
     */
    suspend fun getGallery(filter: String?): Result<ApiService.GalleryResponse> =
        apiCall { getGallery(filter) }

    suspend fun uploadGalleryFiles(files: List<File>): Result<ApiService.GalleryUploadResponse> =
        // One "files[]" part a file, the array form the server reads.
        apiCall { uploadGalleryFiles(files.map { filePart("files[]", it) }) }

    suspend fun getStreamBlocks(): Result<ApiService.StreamBlocksResponse> =
        apiCall { getStreamBlocks() }

    suspend fun getVoiceChannels(): Result<ApiService.VoiceChannelsResponse> =
        apiCall { getVoiceChannels() }

    /**
     * Only the reservations list is kept.
     */
    suspend fun getFlightReservations(): Result<List<ApiService.FlightReservationItem>> =
        apiCall { getFlightReservations() }.map { it.reservations }

    suspend fun createFlightReservation(
        request: ApiService.CreateFlightReservationRequest
    ): Result<ApiService.CreateFlightReservationResponse> =
        apiCall { createFlightReservation(request) }.mapCatching { response ->
            failIf(
                failed = !response.success,
                error = response.error,
                fallback = "Reservation create failed"
            )
            // Once success is true, the whole response is returned, not one field.
            response
        }

    /** A form part of [file] under its own name, typed by its extension. */
    private fun filePart(name: String, file: File): MultipartBody.Part {
        // For example, "photo.jpg" gives image/jpeg; a name the lookup doesn't know is sent as
        // application/octet-stream.
        val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        // The local file's name is sent as the part's file name.
        return MultipartBody.Part.createFormData(
            name = name,
            filename = file.name,
            body = file.asRequestBody(type.toMediaTypeOrNull())
        )
    }
}
