/*
 * Covers start-up and the account screens. These are login with a wrong and then a right password,
 * a stored token skipping login, logout, remember-me credentials and the server address setting.
 * The file also covers the main menu blocks, profile figures computed from posted flights,
 * hard-coded resource ids, and the crash handler. Tests start AppRun with or without a login and
 * read tokenManager back to see what was persisted.
 */
package com.mimevo.app

import android.provider.MediaStore
import android.view.LayoutInflater
import android.widget.ImageButton
import com.mimevo.app.util.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartAndAccountTest {
    private var run: AppRun? = null

    @After
    fun tearDown() { run?.stop() }

    @Test
    fun startShowsLogin_rightPasswordOpensMainMenu_wrongOneShowsServerError() {
        val run = AppRun().start().also { run = it }
        run.waitFor("Log in")
        run.type("Username", "pilot")
        run.type("Password", "wrong")
        run.click("Log in")
        // The server's error text is shown and no token is stored.
        run.waitFor("Invalid username or password")
        assertFalse(run.tokenManager.isLoggedIn())

        // The username field keeps its value, so only the password is retyped.
        run.type("Password", "pilot-pass")
        run.click("Log in")
        run.waitFor("Flights log")
        assertTrue(run.tokenManager.isLoggedIn())
        // The main menu shows the logged-in username.
        run.waitFor("pilot")
    }

    @Test
    fun storedTokenOpensMainMenu_logoutClearsItAndShowsLogin() {
        // Starting with a login pair skips the login screen and opens the main menu directly.
        val run = AppRun(login = "pilot" to "pilot-pass").start().also { run = it }
        run.waitFor("Network check")
        run.click("Logout")
        run.waitFor("Log in")
        assertFalse(run.tokenManager.isLoggedIn())
        // Destroys the activity fully and starts again; landing on Log in shows the cleared token
        // stayed cleared.
        run.controller.pause().stop().destroy()
        run.start()
        run.waitFor("Log in")
    }

    @Test
    fun rememberMeSavesAndPrefillsCredentials_uncheckedClearsThem() {
        val run = AppRun().start().also { run = it }
        run.waitFor("Log in")
        run.type("Username", "pilot")
        run.type("Password", "pilot-pass")
        run.click("Remember me")
        run.click("Log in")
        run.waitFor("Flights log")
        assertEquals("pilot", run.tokenManager.savedUsername)
        assertEquals("pilot-pass", run.tokenManager.savedPassword)

        run.click("Logout")
        run.waitFor("Log in")
        // After logout the saved username is prefilled.
        assertTrue(run.has("pilot"))
        // This unchecks Remember me, so the next login must clear the saved credentials.
        run.click("Remember me")
        run.click("Log in")
        run.waitFor("Flights log")
        assertNull(run.tokenManager.savedUsername)
    }

    @Test
    fun settingsSavesTheServerAddress_blankReadsAsDefault() {
        val run = AppRun().start().also { run = it }
        run.waitFor("Log in")
        run.click("Settings")
        run.waitFor("Server address")
        // The field opens showing the address currently in use.
        assertTrue(run.has(run.server.baseUrl))
        // A whitespace-only address must read back as Constants.DEFAULT_BASE_URL.
        run.type("Server address", "  ")
        run.click("Save")
        assertEquals(Constants.DEFAULT_BASE_URL, run.tokenManager.baseUrl)
        // A trailing slash is accepted; the login that follows proves the app still reaches the
        // server.
        run.type("Server address", run.server.baseUrl + "/")
        run.click("Save")
        run.click("Back")
        run.type("Username", "pilot")
        run.type("Password", "pilot-pass")
        run.click("Log in")
        run.waitFor("Flights log")
    }

    @Test
    fun eachMenuBlockOpensItsScreen_voiceChatIsComingSoon() {
        val run = AppRun(login = "pilot" to "pilot-pass").start().also { run = it }
        // Each main menu block maps to a text its screen shows. After each one, back is pressed
        // and the UI settled so the next block is on the menu again.
        mapOf(
            "Flights log" to "Flights", "Log flight" to "Select drone", "Gallery" to "All", "DroneCast" to "Stream Blocks",
            "Live streams" to "Live Streams", "Network check" to "Internet quality for streaming",
            "Flight reservation" to "Flight reservations", "Profile" to "Stats", "Settings" to "Server address"
        ).forEach { (block, shows) ->
            run.waitFor(block)
            run.click(block)
            run.waitFor(shows)
            run.activity.onBackPressedDispatcher.onBackPressed()
            AppRun.settle()
        }
        run.waitFor("Voice chat")
        run.click("Voice chat")
        // Voice chat only shows a toast and leaves the menu in place.
        assertEquals("Voice Chat — coming soon", ShadowToast.getTextOfLatestToast())
        assertTrue(run.has("Flights log"))
    }

    @Test
    fun profileFiguresAreComputedFromPostedFlights() {
        val run = AppRun(login = "pilot" to "pilot-pass")
        // The posted flights give 45 + 50 + 20 = 115 min, shown as 1h 55m. The first and last
        // dates are the earliest and latest rather than the posting order. Drone 1 has 45 + 50 =
        // 95 min, and the other user's 99-minute flight is not counted.
        run.postFlight("pilot", "pilot-pass", """{"drone_id":1,"flight_date":"2026-03-01","flight_duration":45,"location":"Field A"}""")
        run.postFlight("pilot", "pilot-pass", """{"drone_id":1,"flight_date":"2026-05-10","flight_duration":50}""")
        run.postFlight("pilot", "pilot-pass", """{"drone_id":2,"flight_date":"2026-04-02","flight_duration":20}""")
        run.postFlight("second", "second-pass", """{"drone_id":2,"flight_date":"2026-01-01","flight_duration":99}""")
        this.run = run.start()
        run.click("Profile")
        run.waitFor("Flights: 3")
        assertTrue(run.has("Total time: 1h 55m"))
        assertTrue(run.has("First flight: 2026-03-01"))
        assertTrue(run.has("Last flight: 2026-05-10"))
        assertTrue(run.has("Mavic 3: 2 flights, 95 min"))
        assertTrue(run.has("Mini 4: 1 flights, 20 min"))
        // Profile rows open the flight's detail.
        run.click("2026-03-01 · Mavic 3")
        run.waitFor("Location: Field A")
    }

    @Test
    fun resourcesAnswerToTheIdsWrittenInR() {
        val run = AppRun().also { run = it }
        // Raw ids written as numbers must resolve to the same resources as the generated R class.
        val view = LayoutInflater.from(run.app).inflate(0x7f0b006b, null)
        assertTrue(view.findViewById<ImageButton>(0x7f0801c9) != null)
        assertEquals("Camera broadcast", run.app.getString(R.string.broadcast_stream_notification_title))
        assertEquals("MimeVo", run.app.getString(0x7f0f001c))
        assertNotNull(run.app.getDrawable(R.drawable.ic_voice_mic_off))
        assertNotNull(run.app.getDrawable(R.mipmap.ic_launcher))
        // The manifest's application theme must be the app theme.
        assertEquals(R.style.Theme_MimeVo, run.app.applicationInfo.theme)
    }

    @Test
    fun uncaughtExceptionReachesCrashLoggerThenThePreviousHandler() {
        var handedOn: Throwable? = null
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // A recording handler is installed before start, so the app's crash handler finds it as
        // the previous one to pass errors on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        try {
            val run = AppRun().start().also { run = it }
            val crash = IllegalStateException("boom")
            // Calling the current default handler must pass the same throwable on and insert one
            // Downloads entry whose display name starts with crash_.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertSame(crash, handedOn)
            val inserted = shadowOf(run.app.contentResolver).insertStatements.single()
            assertTrue(inserted.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME).startsWith("crash_"))
        } finally {
            // Restored even on failure so later tests keep the JVM's handler.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
