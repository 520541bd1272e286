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
internal suspend fun <T> apiCall(call: suspend ApiService.() -> Response<T>): Result<T> = runCatching {
    val response = ApiClient.createService().call()
    val body = response.body()
    if (!response.isSuccessful || body == null) throw IOException(errorText(response))
    body
}

private fun errorText(response: Response<*>): String {
    val raw = response.errorBody()?.string().orEmpty()
    val error = runCatching { JsonParser.parseString(raw).asJsonObject.get("error")?.asString }.getOrNull()
    return error ?: "HTTP ${response.code()}"
}

internal fun failIf(failed: Boolean, error: String?, fallback: String) {
    if (failed) throw IOException(error ?: fallback)
}
