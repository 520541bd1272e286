/*
 * A closed set of singleton states for a stream's connection status.
 */
package com.mimevo.app.ui.streams

internal sealed class StreamingState {
  data object Idle : StreamingState()

  data object Connecting : StreamingState()

  data object Streaming : StreamingState()
}
