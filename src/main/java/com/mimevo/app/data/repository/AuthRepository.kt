/*
 * Login and user calls built on apiCall. Only login and logout touch the token, which the client's
 * interceptor then sends.
 */
package com.mimevo.app.data.repository

import com.mimevo.app.data.api.ApiService
import com.mimevo.app.data.model.User
import com.mimevo.app.util.TokenManager

/** Login, the current user and the profile; the token lives in [tokenManager]. */
class AuthRepository(private val tokenManager: TokenManager) {

    /** Stores the token the server issues; a refused login is a failure with the server's text. */
    suspend fun login(username: String, password: String): Result<User> =
        apiCall { login(ApiService.LoginRequest(username, password)) }.mapCatching { response ->
            failIf(
                failed = !response.success || response.token == null || response.user == null,
                error = response.error,
                fallback = "Login failed"
            )
            // Stored only after the checks pass, so a refused login leaves any earlier token in
            // place.
            tokenManager.token = response.token
            response.user!!
        }

    suspend fun me(): Result<User> = apiCall { me() }

    suspend fun getProfile(): Result<ApiService.ProfileResponse> = apiCall { getProfile() }

    /**
     * Only clears the stored token; no request is sent.
     */
    fun logout() = tokenManager.clear()
}
