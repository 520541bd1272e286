package com.mimevo.app.ui.streams

// Результат сетевой проверки перед стримом
internal data class StreamNetworkCheckResult(
    val pingMs: Int,
    val jitterMs: Int,
    val downlinkMbps: Double,
    val uploadMbps: Double,
    val recommendation: String,
    val readiness: StreamReadiness,
    val canStream: Boolean,
)
