package com.mimevo.app.ui.streams

import androidx.compose.runtime.DisposableEffectResult
import com.mimevo.app.service.ScreenShareService

/** Clear the global state callback when the screen leaves composition. */
internal class ScreenShareStateReset : DisposableEffectResult {
  /**
   * Runs when the effect leaves composition or its keys change.
   */
  override fun dispose() {
    ScreenShareService.stateCallback = null
  }
}
