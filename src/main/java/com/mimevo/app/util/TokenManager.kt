package com.mimevo.app.util

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Builds the master key and opens the encrypted file on every construction.
 */
class TokenManager(context: Context) {

    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs = EncryptedSharedPreferences.create(
        context,
        "mimevo_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Assigning null removes the stored token, the same as clear().
     */
    var token: String?
        get() = prefs.getString("jwt_token", null)
        set(value) = prefs.edit().putString("jwt_token", value).apply()

    /**
     * Blank or whitespace-only values read and write as the default endpoint, so baseUrl is never
     * empty.
     */
    var baseUrl: String
        get() = prefs.getString("base_url", "https://media-relay.example")?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "https://media-relay.example"
        set(value) {
            val normalized = value.trim().ifBlank { "https://media-relay.example" }
            prefs.edit().putString("base_url", normalized).apply()
        }

    var savedUsername: String?
        get() = prefs.getString("saved_username", null)
        set(value) = prefs.edit().putString("saved_username", value).apply()

    var savedPassword: String?
        get() = prefs.getString("saved_password", null)
        set(value) = prefs.edit().putString("saved_password", value).apply()

    fun saveUser(username: String, password: String) {
        prefs.edit()
            .putString("saved_username", username)
            .putString("saved_password", password)
            .apply()
    }

    fun clearSavedUser() {
        prefs.edit()
            .remove("saved_username")
            .remove("saved_password")
            .apply()
    }

    /**
     * Removes only the token. Saved credentials stay until clearSavedUser.
     */
    fun clear() = prefs.edit().remove("jwt_token").apply()

    /**
     * Only checks that a token is stored. Its content is never inspected.
     */
    fun isLoggedIn(): Boolean = token != null
}
