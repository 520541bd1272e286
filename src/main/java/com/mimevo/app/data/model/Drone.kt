package com.mimevo.app.data.model

import com.google.gson.annotations.SerializedName

data class Drone(
    val id: Int,
    val name: String,
    val model: String? = null,
    @SerializedName("image") val image: String? = null
)
