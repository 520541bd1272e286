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

class FlightsRepository {

    suspend fun getFlights(showAll: Boolean): Result<List<Flight>> =
        apiCall { getFlights(if (showAll) 1 else null) }.map { it.flights }

    suspend fun getFlight(id: Int): Result<FlightDetail> = apiCall { getFlight(id) }

    suspend fun getDrones(): Result<List<Drone>> = apiCall { getDrones() }.map { it.drones }

    suspend fun uploadFile(file: File): Result<UploadedFile> = apiCall { uploadFile(filePart("file", file)) }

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
                droneId, flightDate, flightDuration, location, latitude, longitude,
                weatherConditions, wind, notes, files, mapData
            )
        )
    }.mapCatching { response ->
        failIf(!response.success || response.flight_id == null, response.error, "Flight create failed")
        response.flight_id!!
    }

    suspend fun getGallery(filter: String?): Result<ApiService.GalleryResponse> = apiCall { getGallery(filter) }

    suspend fun uploadGalleryFiles(files: List<File>): Result<ApiService.GalleryUploadResponse> =
        apiCall { uploadGalleryFiles(files.map { filePart("files[]", it) }) }

    suspend fun getStreamBlocks(): Result<ApiService.StreamBlocksResponse> = apiCall { getStreamBlocks() }

    suspend fun getVoiceChannels(): Result<ApiService.VoiceChannelsResponse> = apiCall { getVoiceChannels() }

    suspend fun getFlightReservations(): Result<List<ApiService.FlightReservationItem>> =
        apiCall { getFlightReservations() }.map { it.reservations }

    suspend fun createFlightReservation(
        request: ApiService.CreateFlightReservationRequest
    ): Result<ApiService.CreateFlightReservationResponse> =
        apiCall { createFlightReservation(request) }.mapCatching { response ->
            failIf(!response.success, response.error, "Reservation create failed")
            response
        }

    private fun filePart(name: String, file: File): MultipartBody.Part {
        val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        return MultipartBody.Part.createFormData(name, file.name, file.asRequestBody(type.toMediaTypeOrNull()))
    }
}
