package com.mimevo.app.data.model

import com.google.gson.annotations.SerializedName

/** A drone that flights are logged with; [image] is an upload on the server. */
data class Drone(
    val id: Int,
    val name: String,
    val model: String? = null,
    @SerializedName("image") val image: String? = null
)
