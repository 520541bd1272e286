/*
 * Selectable video quality tiers for streaming, plus a CUSTOM choice.
 */
package com.mimevo.app.util

enum class StreamQualityPreset {
    LOW,
    BALANCED,
    HIGH,
    CUSTOM
}
