/*
 * When the disposable effect ends, it sets BroadcastStreamService.stateCallback back to null, so
 * the static field no longer points at this screen's callback.
 */
package com.mimevo.app.ui.streams

import androidx.compose.runtime.DisposableEffectResult

import com.mimevo.app.service.BroadcastStreamService

class StreamBroadcastScreenOnDispose : DisposableEffectResult {
    override fun dispose(): Unit {
        BroadcastStreamService.stateCallback = null
    }
}
