/*
 * Exercises flight reservations. createReservation fills every section of the form by label, adds
 * a second UAV and submits. Tests then check the list row, the JSON stored on the server, a
 * refused creation, and the PDF view with a valid token and with an expired one. openForm waits
 * for the empty-list text, so it only works while the logged-in account has no reservations.
 */
package com.mimevo.app

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReservationTest {
    private var run: AppRun? = null

    @After
    fun tearDown() { run?.stop() }

    private fun openForm(run: AppRun) {
        run.click("Flight reservation")
        // The empty-list text doubles as proof that the list finished loading before the form is
        // opened.
        run.waitFor("No reservations")
        run.click("New reservation")
        run.waitFor("Applicant")
    }

    private fun createReservation(run: AppRun) {
        openForm(run)
        // Keys are the field labels. mapOf keeps insertion order, so fields are typed top to
        // bottom, from applicant through zones and operator to the first UAV.
        mapOf(
            "First name" to "Jana", "Last name" to "Novak", "Rank" to "Lt", "Phone" to "+421900",
            "Restriction zone 1" to "LZR1", "Planned start" to "2026-10-01 08:00", "Planned end" to "2026-10-01 12:00",
            "Flight purpose" to "Survey", "POC" to "Ops desk", "UAV control frequency" to "2.4 GHz",
            "Call sign" to "Falcon", "Map data" to "[]", "Flight zones" to "Zone A",
            "Operator 1 first name" to "Peter", "Operator 1 license type" to "A2",
            "UAV 1 type" to "Quad", "UAV 1 model" to "Mavic 3", "UAV 1 serial" to "SN-1"
        ).forEach { (label, value) -> run.type(label, value) }
        // Add UAV appends a second UAV block whose labels carry the index 2.
        run.click("Add UAV")
        run.type("UAV 2 type", "Fixed wing")
        run.type("UAV 2 serial", "SN-2")
        run.click("Submit reservation")
        // A new reservation appears in the list with status pending.
        run.waitFor("pending")
    }

    @Test
    fun reservationFromTheFormReachesTheServerWithEverySectionAndShowsInTheList() {
        val run = AppRun(login = "pilot" to "pilot-pass").start().also { run = it }
        createReservation(run)
        assertTrue(run.has("Jana Novak"))
        assertTrue(run.has("2026-10-01 08:00 – 2026-10-01 12:00"))
        val stored = run.http("GET", "api/flight_reservations.php", run.server.login("pilot", "pilot-pass")).second
        // The server stores snake_case keys; finding both serials and the second UAV's type shows
        // that both UAV blocks were sent.
        listOf(
            "\"last_name\":\"Novak\"", "\"restriction_zone_1\":\"LZR1\"", "\"flight_purpose\":\"Survey\"",
            "\"call_sign\":\"Falcon\"", "\"flight_zones\":\"Zone A\"", "\"license_type\":\"A2\"",
            "\"serial\":\"SN-1\"", "\"serial\":\"SN-2\"", "\"type\":\"Fixed wing\""
        ).forEach { assertTrue(it, it in stored) }
        // The listing holds only this reservation, and this key must appear in it exactly once.
        assertEquals(1, Regex("\"pilot_registration_number\"").findAll(stored).count())
        // Rows show the reservation as "#id · pending".
        assertTrue(run.has("#") && run.has(" · pending"))
    }

    @Test
    fun refusedCreationShowsTheServersMessage() {
        val run = AppRun(login = "pilot" to "pilot-pass").start().also { run = it }
        openForm(run)
        run.type("First name", "Jana")
        run.click("Submit reservation")
        // The server's validation message is shown verbatim, and its listing stays empty.
        run.waitFor("Applicant name and planned start are required")
        assertEquals("""{"reservations":[]}""", run.http("GET", "api/flight_reservations.php", run.server.login("pilot", "pilot-pass")).second)
    }

    @Test
    fun pdfIsFetchedWithTheTokenAndRefusedWithoutAValidOne() {
        val run = AppRun(login = "pilot" to "pilot-pass").start().also { run = it }
        createReservation(run)
        // Reads the new id from a row such as "#12 · pending" by matching over all screen texts
        // joined together.
        val id = Regex("#(\\d+) · pending").find(run.texts().joinToString("\n"))!!.groupValues[1]
        run.click("Open PDF #$id")
        run.waitFor("Reservation #$id")
        // The download lands in the cache as reservation_<id>.pdf asynchronously, so the test
        // waits until the file is non-empty.
        run.waitUntil("the PDF in the cache") { File(run.app.cacheDir, "reservation_$id.pdf").length() > 0 }
        // ISO_8859_1 maps every byte to one character, so the binary file reads without decoding
        // errors and its header and plain text can be searched.
        val pdf = File(run.app.cacheDir, "reservation_$id.pdf").readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-"))
        assertTrue(pdf.contains("Applicant: Jana Novak"))
        run.waitFor("1 page(s)")
        assertTrue(run.has("Page 1"))

        run.click("Back")
        run.waitFor("Open PDF #$id")
        // Swapping in an unknown token makes the next fetch fail, and the server's "Unauthorized"
        // is shown.
        run.tokenManager.token = "expired-token"
        run.click("Open PDF #$id")
        run.waitFor("Unauthorized")
    }
}
