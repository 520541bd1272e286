/*
 * Lists the three screen-share UI states (idle, connecting and streaming), each held as a single
 * shared object.
 */
package com.mimevo.app.ui.streams

// ═══════════════════════════════════════════════════════════════════════
// Состояние UI
// ═══════════════════════════════════════════════════════════════════════

internal sealed class ScreenShareState {
    data object Idle : ScreenShareState()
    data object Connecting : ScreenShareState()
    data object Streaming : ScreenShareState()
}
