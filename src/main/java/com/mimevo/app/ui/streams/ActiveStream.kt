/*
 * Two singleton cases, camera or screen, carrying nothing else.
 */
package com.mimevo.app.ui.streams

/** Which kind of broadcast the streaming block runs, so a tap on it reopens that screen. */
sealed class ActiveStream {
    data object Camera : ActiveStream()
    data object Screen : ActiveStream()
}
