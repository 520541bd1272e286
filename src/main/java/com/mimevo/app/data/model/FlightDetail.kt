package com.mimevo.app.data.model

import com.google.gson.annotations.SerializedName

/** One flight whole: its fields, map data and files, as api/flights.php?id= returns it. */
data class FlightDetail(
    val id: Int,
    val username: String? = null,
    @SerializedName("drone_name") val droneName: String? = null,
    @SerializedName("drone_model") val droneModel: String? = null,
    @SerializedName("flight_date") val flightDate: String,
    @SerializedName("flight_duration") val flightDuration: Int? = null,
    val location: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName("weather_conditions") val weatherConditions: String? = null,
    val wind: String? = null,
    val notes: String? = null,
    @SerializedName("map_data") val mapData: String? = null,
    val files: List<UploadedFile> = emptyList()
)
