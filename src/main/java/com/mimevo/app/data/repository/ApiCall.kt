/*
 * Wraps every repository call. apiCall turns a Retrofit response into a Result, and failIf rejects
 * a 2xx answer whose own success flag says no.
 */
package com.mimevo.app.data.repository

import com.google.gson.JsonParser
import com.mimevo.app.data.api.ApiClient
import com.mimevo.app.data.api.ApiService
import java.io.IOException
import retrofit2.Response

/**
 * Runs one call on a fresh service. A non-2xx answer or an empty body is a failure carrying the
 * server's "error" text, or the HTTP status when it sent none.
 */
internal suspend fun <T> apiCall(
    call: suspend ApiService.() -> Response<T>
): Result<T> = runCatching {
    // A fresh service each call picks up a changed base URL or token.
    val response = ApiClient.createService().call()
    val body = response.body()
    // For example, a 404 with an HTML page fails as "HTTP 404".
    if (!response.isSuccessful || body == null) throw IOException(errorText(response))
    body
}

private fun errorText(response: Response<*>): String {
    // A missing error body reads as an empty string, which fails to parse and falls back to the
    // status.
    val raw = response.errorBody()?.string().orEmpty()
    // A body that isn't a JSON object with "error" (an HTML error page, say) gives the status.
    val error = runCatching {
        // For example, {"error":"Bad password"} gives that text.
        JsonParser.parseString(raw).asJsonObject.get("error")?.asString
    }.getOrNull()
    return error ?: "HTTP ${response.code()}"
}

/** Fails the call with the server's [error], or [fallback] when it gave none. */
internal fun failIf(failed: Boolean, error: String?, fallback: String) {
    if (failed) throw IOException(error ?: fallback)
}
