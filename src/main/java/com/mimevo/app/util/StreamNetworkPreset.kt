/*
 * Selectable network-condition tiers for streaming, plus a CUSTOM choice.
 */
package com.mimevo.app.util

enum class StreamNetworkPreset {
    WEAK,
    BALANCED,
    HIGH_QUALITY,
    CUSTOM
}
