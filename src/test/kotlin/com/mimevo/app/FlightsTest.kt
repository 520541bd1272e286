/*
 * Drives the flight screens end to end under Robolectric through AppRun, which each test builds
 * with a login, starts, and stores in the run field so tearDown can stop it even after a failed
 * assertion. Tests reach the add-flight form through openAddFlight and fill fields by their
 * labels. They then check both the rendered texts and the JSON that api/flights.php returns. Some
 * tests post flights before start so the first list load already sees them. The map tests find the
 * WebView in the view tree and call its JavaScript bridge by reflection, doing what the page
 * script would do.
 */
package com.mimevo.app

import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlightsTest {
    /**
     * Null until a test has an AppRun; tearDown stops whatever is stored here.
     */
    private var run: AppRun? = null

    @After
    fun tearDown() { run?.stop() }

    /**
     * Each waitFor before a click makes sure the target text is on screen, because the screens
     * fill in after asynchronous loads; choosing the drone is what brings up the form with its
     * Save flight button.
     */
    private fun openAddFlight(run: AppRun) {
        run.waitFor("Log flight")
        run.click("Log flight")
        run.waitFor("Mavic 3")
        run.click("Mavic 3")
        run.waitFor("Save flight")
    }

    /**
     * Logs in again for a fresh token and keeps only the body (the pair's second value), so tests
     * can compare raw JSON.
     */
    private fun flightsOnServer(run: AppRun, user: String = "pilot", password: String = "pilot-pass") =
        run.http("GET", "api/flights.php", run.server.login(user, password)).second

    @Test
    fun flightLoggedWithTwoImagesShowsInTheListAndItsDetail() {
        val run = AppRun(login = "pilot" to "pilot-pass").start().also { run = it }
        openAddFlight(run)
        run.type("Date", "2026-06-01")
        run.type("Duration (minutes)", "35")
        run.type("Location", "Ridge")
        run.type("Weather", "Sunny")
        run.type("Wind", "3 m/s")
        run.click("Add images")
        // Both picked files must be listed on the form before saving.
        run.pickFiles(run.file("first.png"), run.file("second.jpg"))
        assertTrue(run.has("first.png") && run.has("second.jpg"))
        run.click("Save flight")
        // Saving leads back to a screen showing the Flights log block, which marks the save as
        // finished.
        run.waitFor("Flights log")

        run.click("Flights log")
        // List rows read "date · drone name", with "location · N min" beneath.
        run.waitFor("2026-06-01 · Mavic 3")
        assertTrue(run.has("Ridge · 35 min"))
        run.click("2026-06-01 · Mavic 3")
        run.waitFor("Files (2)")
        // The detail shows the drone name together with its model, and "Files (2)" counts both
        // uploads.
        assertTrue(run.has("Weather: Sunny") && run.has("Wind: 3 m/s") && run.has("Drone: Mavic 3 · DJI Mavic 3 Classic"))
        assertTrue(run.has("first.png") && run.has("second.jpg"))
    }

    @Test
    fun refusedUploadReportsTheErrorAndCreatesNoFlight() {
        val run = AppRun(login = "pilot" to "pilot-pass").start().also { run = it }
        openAddFlight(run)
        run.click("Add images")
        // One file with a refused extension fails the whole save: the error names that file, and
        // the server still lists no flights.
        run.pickFiles(run.file("ok.png"), run.file("tool.exe"))
        run.click("Save flight")
        run.waitFor("File type not allowed: tool.exe")
        assertEquals("""{"flights":[]}""", flightsOnServer(run))
    }

    @Test
    fun showAllListsOtherUsersFlightsForAnAdminOnly() {
        // Not started yet, so postFlight can seed flights for two users before the app loads its
        // list; drone ids 1 and 2 show as Mavic 3 and Mini 4.
        val run = AppRun(login = "admin" to "admin-pass")
        run.postFlight("second", "second-pass", """{"drone_id":2,"flight_date":"2026-07-07","location":"Far away"}""")
        run.postFlight("admin", "admin-pass", """{"drone_id":1,"flight_date":"2026-07-01"}""")
        this.run = run.start()
        run.waitFor("admin")
        run.click("Flights log")
        run.waitFor("2026-07-01 · Mavic 3")
        // By default an admin sees only their own flights.
        assertFalse(run.has("2026-07-07"))
        run.click("Show all users' flights")
        run.waitFor("2026-07-07 · Mini 4")
        // With all users shown, the other owner's name appears on their row.
        assertTrue(run.has("second"))
    }

    @Test
    fun pilotSeesNoShowAllSwitch() {
        val run = AppRun(login = "pilot" to "pilot-pass").start().also { run = it }
        run.waitFor("pilot")
        run.click("Flights log")
        run.waitFor("No flights yet")
        // A non-admin gets no switch at all, even on an empty list.
        assertFalse(run.has("Show all users' flights"))
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    private fun webView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }

    /** Submits the form with the map page answering [json] through the bridge, as its script would. */
    private fun submitWithMapAnswer(run: AppRun, date: String, json: String?) {
        openAddFlight(run)
        run.type("Date", date)
        val page = webView(run.activity.window.decorView)!!
        // Robolectric runs no page script, so the test reports the map page as loaded itself
        // before saving.
        shadowOf(page).webViewClient.onPageFinished(page, "file:///android_asset/map/map.html")
        run.click("Save flight")
        // Saving asks the page for its map data. The test answers by invoking getMapDataResult on
        // the registered AndroidBridge object, and json may be null just as a script's answer
        // could be.
        val bridge = shadowOf(page).getJavascriptInterface("AndroidBridge")
        bridge.javaClass.getMethod("getMapDataResult", String::class.java).invoke(bridge, json)
        run.waitFor("Flights log")
    }

    @Test
    fun mapBridgeTurnsEscapedJsonIntoMapDataAndBadJsonIntoNone() {
        val run = AppRun(login = "pilot" to "pilot-pass").start().also { run = it }
        val inner = """{"lat":"48.15","lng":"17.11","location":"Hill","map_data":"[{\"lat\":48.1,\"lng\":17.1}]"}"""
        // The answer is a JSON string whose content is itself JSON: inner quotes are escaped and
        // the whole is wrapped in quotes. The string values "48.15" and "17.11" must come back
        // stored as latitude 48.15 and longitude 17.11, and map_data must stay a string.
        submitWithMapAnswer(run, "2026-08-02", "\"" + inner.replace("\"", "\\\"") + "\"")
        // A malformed answer must still save the flight, only without any map fields.
        submitWithMapAnswer(run, "2026-08-01", "{not json")
        val token = run.server.login("pilot", "pilot-pass")
        // Collects every flight id from the list, then fetches each detail through ?id= so both
        // saves can be told apart by date.
        val ids = Regex("\"id\":(\\d+)").findAll(flightsOnServer(run)).map { it.groupValues[1] }.toList()
        val details = ids.map { run.http("GET", "api/flights.php?id=$it", token).second }
        val withMap = details.single { "2026-08-02" in it }
        // The body is the assertion message, so a failure shows what the server stored.
        assertTrue(withMap, "\"latitude\":48.15" in withMap && "\"longitude\":17.11" in withMap && "\"location\":\"Hill\"" in withMap)
        assertTrue(withMap, "\"map_data\":\"[{\\\"lat\\\":48.1,\\\"lng\\\":17.1}]\"" in withMap)
        val withoutMap = details.single { "2026-08-01" in it }
        assertFalse(withoutMap, "latitude" in withoutMap || "map_data" in withoutMap)
    }
}
