/*
 * Keeps the JWT, the server base URL and remembered login credentials in an
 * EncryptedSharedPreferences file. Preference keys are encrypted with AES-256-SIV and values with
 * AES-256-GCM under an AES256_GCM MasterKey. Both are built in the constructor, so creating an
 * instance opens the key and the file. Every write uses apply(), so reads see new values at once
 * while the disk write happens in the background.
 */
package com.mimevo.app.util

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenManager(context: Context) {

    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs = EncryptedSharedPreferences.create(
        context,
        Constants.PREFS_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Setting null removes the stored token.
     */
    var token: String?
        get() = prefs.getString(Constants.KEY_JWT, null)
        set(value) = prefs.edit().putString(Constants.KEY_JWT, value).apply()

    /**
     * A blank or whitespace-only value reads as DEFAULT_BASE_URL. The setter trims the value and
     * stores the default for blank input, so "  " ends up as DEFAULT_BASE_URL on both paths.
     */
    var baseUrl: String
        get() = prefs.getString(Constants.KEY_BASE_URL, Constants.DEFAULT_BASE_URL)?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: Constants.DEFAULT_BASE_URL
        set(value) {
            val normalized = value.trim().ifBlank { Constants.DEFAULT_BASE_URL }
            prefs.edit().putString(Constants.KEY_BASE_URL, normalized).apply()
        }

    var savedUsername: String?
        get() = prefs.getString(Constants.KEY_SAVED_USERNAME, null)
        set(value) = prefs.edit().putString(Constants.KEY_SAVED_USERNAME, value).apply()

    var savedPassword: String?
        get() = prefs.getString(Constants.KEY_SAVED_PASSWORD, null)
        set(value) = prefs.edit().putString(Constants.KEY_SAVED_PASSWORD, value).apply()

    /**
     * Writes username and password in a single edit so both are stored together.
     */
    fun saveUser(username: String, password: String) {
        prefs.edit()
            .putString(Constants.KEY_SAVED_USERNAME, username)
            .putString(Constants.KEY_SAVED_PASSWORD, password)
            .apply()
    }

    fun clearSavedUser() {
        prefs.edit()
            .remove(Constants.KEY_SAVED_USERNAME)
            .remove(Constants.KEY_SAVED_PASSWORD)
            .apply()
    }

    /**
     * Removes only the token, leaving the base URL and saved credentials in place.
     */
    fun clear() = prefs.edit().remove(Constants.KEY_JWT).apply()

    /**
     * Checks presence only, so any stored string, even an empty one, counts as logged in.
     */
    fun isLoggedIn(): Boolean = token != null
}
