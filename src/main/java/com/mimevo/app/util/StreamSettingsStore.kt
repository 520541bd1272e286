/*
 * Persists streaming quality and network settings in a private SharedPreferences file, and clamps
 * every numeric value into fixed ranges both when writing and when reading. load rebuilds a
 * StreamSettings object. If a stored preset name is missing or matches no enum constant, it falls
 * back to BALANCED. The chosen presets only supply defaults for keys that were never written. save
 * writes all eight keys in one edit committed with apply(), so a later load returns the saved
 * numbers instead of preset defaults.
 */
package com.mimevo.app.util

import android.content.Context

import kotlin.ranges.coerceIn

object StreamSettingsStore {
    private const val PREFS_NAME = "mimevo_stream_settings"
    private const val KEY_PRESET = "quality_preset"
    private const val KEY_NETWORK_PRESET = "network_preset"
    private const val KEY_MAX_SIDE = "max_side_px"
    private const val KEY_INCLUDE_AUDIO = "include_audio"
    private const val KEY_FPS = "fps"
    private const val KEY_VIDEO_BITRATE_KBPS = "video_bitrate_kbps"
    private const val KEY_AUDIO_BITRATE_KBPS = "audio_bitrate_kbps"
    private const val KEY_KEYFRAME_INTERVAL_SEC = "keyframe_interval_sec"

    const val DEFAULT_MAX_SIDE = 1280
    const val MIN_SIDE = 720
    const val MAX_SIDE = 1920
    const val MIN_FPS = 12
    const val MAX_FPS = 60
    const val MIN_VIDEO_BITRATE_KBPS = 300
    const val MAX_VIDEO_BITRATE_KBPS = 8_000
    const val MIN_AUDIO_BITRATE_KBPS = 16
    const val MAX_AUDIO_BITRATE_KBPS = 192

    private data class NetworkProfile(
        val fps: Int,
        val videoBitrateKbps: Int,
        val audioBitrateKbps: Int,
        val keyFrameIntervalSec: Int,
    )

    /**
     * Gives the default long side for a quality preset, and is used only when no side has been
     * saved. CUSTOM shares the BALANCED value of 1280, and HIGH maps to the 1920 upper bound.
     */
    private fun presetSide(preset: StreamQualityPreset): Int = when (preset) {
        StreamQualityPreset.LOW -> 960
        StreamQualityPreset.BALANCED -> DEFAULT_MAX_SIDE
        StreamQualityPreset.HIGH -> MAX_SIDE
        StreamQualityPreset.CUSTOM -> DEFAULT_MAX_SIDE
    }

    /**
     * Gives the defaults for fps, bitrates and keyframe interval per network preset. CUSTOM
     * recurses to BALANCED, so a custom preset with nothing saved starts at 24 fps, 1600 kbps
     * video and 64 kbps audio.
     */
    private fun profileFor(preset: StreamNetworkPreset): NetworkProfile = when (preset) {
        StreamNetworkPreset.WEAK -> NetworkProfile(
            fps = 15,
            videoBitrateKbps = 700,
            audioBitrateKbps = 32,
            keyFrameIntervalSec = 2,
        )
        StreamNetworkPreset.BALANCED -> NetworkProfile(
            fps = 24,
            videoBitrateKbps = 1_600,
            audioBitrateKbps = 64,
            keyFrameIntervalSec = 2,
        )
        StreamNetworkPreset.HIGH_QUALITY -> NetworkProfile(
            fps = 30,
            videoBitrateKbps = 3_000,
            audioBitrateKbps = 96,
            keyFrameIntervalSec = 2,
        )
        StreamNetworkPreset.CUSTOM -> profileFor(StreamNetworkPreset.BALANCED)
    }

    fun load(context: Context): StreamSettings {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // valueOf throws on a name that matches no constant. runCatching turns that into null, so
        // the elvis falls back to BALANCED instead of crashing on a renamed or corrupted value.
        val preset = prefs.getString(KEY_PRESET, StreamQualityPreset.BALANCED.name)
            ?.let { runCatching { StreamQualityPreset.valueOf(it) }.getOrNull() }
            ?: StreamQualityPreset.BALANCED
        val networkPreset = prefs.getString(KEY_NETWORK_PRESET, StreamNetworkPreset.BALANCED.name)
            ?.let { runCatching { StreamNetworkPreset.valueOf(it) }.getOrNull() }
            ?: StreamNetworkPreset.BALANCED
        val networkDefaults = profileFor(networkPreset)
        // The preset only matters when the key is absent. For example, HIGH with no saved side
        // yields 1920, but a saved 1280 wins whatever the preset is.
        val savedSide = prefs.getInt(KEY_MAX_SIDE, presetSide(preset))

        // Clamping on read also covers values that save never wrote. For example, a stored fps of
        // 90 loads as 60, and a video bitrate of 100 loads as 300. The keyframe interval is held
        // to 1..10 seconds.
        return StreamSettings(
            preset = preset,
            networkPreset = networkPreset,
            maxSidePx = savedSide.coerceIn(MIN_SIDE, MAX_SIDE),
            includeAudio = prefs.getBoolean(KEY_INCLUDE_AUDIO, true),
            fps = prefs.getInt(KEY_FPS, networkDefaults.fps).coerceIn(MIN_FPS, MAX_FPS),
            videoBitrateKbps = prefs.getInt(KEY_VIDEO_BITRATE_KBPS, networkDefaults.videoBitrateKbps)
                .coerceIn(MIN_VIDEO_BITRATE_KBPS, MAX_VIDEO_BITRATE_KBPS),
            audioBitrateKbps = prefs.getInt(KEY_AUDIO_BITRATE_KBPS, networkDefaults.audioBitrateKbps)
                .coerceIn(MIN_AUDIO_BITRATE_KBPS, MAX_AUDIO_BITRATE_KBPS),
            keyFrameIntervalSec = prefs.getInt(
                KEY_KEYFRAME_INTERVAL_SEC,
                networkDefaults.keyFrameIntervalSec,
            ).coerceIn(1, 10),
        )
    }

    /**
     * Clamps before writing so the file only holds in-range values. For example, a side of 3840 is
     * stored as 1920.
     */
    fun save(context: Context, settings: StreamSettings) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PRESET, settings.preset.name)
            .putString(KEY_NETWORK_PRESET, settings.networkPreset.name)
            .putInt(KEY_MAX_SIDE, settings.maxSidePx.coerceIn(MIN_SIDE, MAX_SIDE))
            .putBoolean(KEY_INCLUDE_AUDIO, settings.includeAudio)
            .putInt(KEY_FPS, settings.fps.coerceIn(MIN_FPS, MAX_FPS))
            .putInt(
                KEY_VIDEO_BITRATE_KBPS,
                settings.videoBitrateKbps.coerceIn(MIN_VIDEO_BITRATE_KBPS, MAX_VIDEO_BITRATE_KBPS),
            )
            .putInt(
                KEY_AUDIO_BITRATE_KBPS,
                settings.audioBitrateKbps.coerceIn(MIN_AUDIO_BITRATE_KBPS, MAX_AUDIO_BITRATE_KBPS),
            )
            .putInt(KEY_KEYFRAME_INTERVAL_SEC, settings.keyFrameIntervalSec.coerceIn(1, 10))
            .apply()
    }
}
