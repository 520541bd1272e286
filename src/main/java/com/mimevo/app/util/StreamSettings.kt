/*
 * An immutable bundle of one stream's choices: both presets plus concrete size, audio flag, frame
 * rate, bitrates and keyframe interval.
 */
package com.mimevo.app.util

data class StreamSettings(
        val preset: StreamQualityPreset,
        val networkPreset: StreamNetworkPreset,
        val maxSidePx: Int,
        val includeAudio: Boolean,
        val fps: Int,
        val videoBitrateKbps: Int,
        val audioBitrateKbps: Int,
        val keyFrameIntervalSec: Int
)
