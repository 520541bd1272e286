/*
 * The three readiness levels a pre-stream network check reports: good, warn, bad.
 */
package com.mimevo.app.ui.streams

internal enum class StreamReadiness { GOOD, WARN, BAD }
