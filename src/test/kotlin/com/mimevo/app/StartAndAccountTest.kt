package com.mimevo.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndAccountTest {
    private var run: AppRun? = null

    @After
    fun tearDown() { run?.stop() }

    @Test
    fun startShowsLoginWithoutToken_thenLoginOpensMainMenu() {
        val run = AppRun().start().also { run = it }
        run.waitFor("Log in")
        run.type("Username", "pilot")
        run.type("Password", "pilot-pass")
        run.click("Log in")
        run.waitFor("Flights log")
        assertTrue(run.tokenManager.isLoggedIn())
        run.waitFor("pilot")
    }
}
