package com.mimevo.app.data.model

import com.google.gson.annotations.SerializedName

/** A flight as the flights list shows it, with its drone's name and its number of files. */
data class Flight(
    val id: Int,
    @SerializedName("user_id") val userId: Int,
    val username: String? = null,
    @SerializedName("drone_id") val droneId: Int? = null,
    @SerializedName("drone_name") val droneName: String? = null,
    @SerializedName("flight_date") val flightDate: String,
    @SerializedName("flight_duration") val flightDuration: Int? = null,
    val location: String? = null,
    @SerializedName("files_count") val filesCount: Int = 0
)
