package com.mimevo.app.data.model

import com.google.gson.annotations.SerializedName

data class User(
    val id: Int,
    val username: String,
    val email: String? = null,
    val role: String,
    @SerializedName("created_at") val createdAt: String? = null
)
