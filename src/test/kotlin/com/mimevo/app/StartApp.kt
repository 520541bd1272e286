/*
 * Starts the app once and prints what each screen shows, asserting nothing.
 */
package com.mimevo.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): MainActivity in a Robolectric sandbox against the stand-in server,
 * printing the texts of the screen it shows. With -Dstart.user and -Dstart.password it then logs in
 * through the Login screen and prints the main menu. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val run = AppRun()
        try {
            println("Stand-in server: ${run.server.baseUrl} (RTMP port ${run.server.rtmpListenPort})")
            run.start()
            // More than one text means the first screen has rendered.
            run.waitUntil("the first screen") { run.texts().size > 1 }
            println("Screen: ${run.texts()}")
            // Without start.user it ends after the first screen; finally still stops the run.
            val user = System.getProperty("start.user") ?: return
            run.type("Username", user)
            run.type("Password", System.getProperty("start.password").orEmpty())
            run.click("Log in")
            // The next screen has arrived when the Remember me checkbox is gone or an Invalid
            // error shows.
            run.waitUntil("the next screen") { !run.has("Remember me") || run.texts().any { it.contains("Invalid") } }
            println("Screen: ${run.texts()}")
        } finally {
            run.stop()
        }
    }
}
