/*
 * Shared keys and defaults: SharedPreferences names for the token, server address and saved login,
 * plus the upload limit and default server.
 */
package com.mimevo.app.util

object Constants {
    // SharedPreferences keys
    const val PREFS_NAME = "mimevo_prefs"
    const val KEY_JWT = "jwt_token"
    const val KEY_BASE_URL = "base_url"
    const val KEY_SAVED_USERNAME = "saved_username"
    const val KEY_SAVED_PASSWORD = "saved_password"

    // Upload
    const val MAX_UPLOAD_SIZE_MB = 50

    // Default base URL
    const val DEFAULT_BASE_URL = "https://media-relay.example"
}
