package com.mimevo.app.data.model

import com.google.gson.annotations.SerializedName

/** The logged-in user as the server returns it; [role] "admin" may list every flight. */
data class User(
    val id: Int,
    val username: String,
    val email: String? = null,
    val role: String,
    @SerializedName("created_at") val createdAt: String? = null
)
