/*
 * Makes Retrofit ApiService instances for the app, and init must run first: without it,
 * createService throws IllegalStateException. The shared OkHttpClient's interceptor reads the
 * token from the same TokenManager on every request, so a login or logout takes effect without a
 * new client.
 */
package com.mimevo.app.data.api

import com.mimevo.app.util.TokenManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds ApiService on the base URL stored in TokenManager at the time of each call, sending the
 * stored token as a Bearer header.
 */
object ApiClient {
    /**
     * Null until init; while it is null the interceptor adds no header.
     */
    private var tokenManager: TokenManager? = null

    /** Called once at the start, before any service is created. */
    fun init(tokenManager: TokenManager) {
        this.tokenManager = tokenManager
    }

    /** One HTTP client for every service; the token is read when each request goes out. */
    private val client by lazy {
        // Built on the first createService call and reused by every service after it.
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = tokenManager?.token
                // Logged out (no token), a request goes as it is, e.g. the login itself.
                val request = if (token == null) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                chain.proceed(request)
            }
            .build()
    }

    fun createService(): ApiService {
        // Checked here rather than in the interceptor, so a service is never built before init.
        val manager = tokenManager ?: throw IllegalStateException("ApiClient.init was not called")
        // Retrofit needs a base URL ending in "/"; the setting may be written with or without one.
        return Retrofit.Builder()
            .baseUrl(manager.baseUrl.trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
