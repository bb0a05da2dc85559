package com.alvidex.gateway

import org.junit.After
import org.junit.BeforeClass

/** Base of the tests that run the app: stand-ins before the app starts, a clean app after each test. */
abstract class AppTest {
    /**
     * Getters, because Robolectric gives each test a fresh Application.
     */
    val app get() = Harness.app
    val server get() = Harness.server

    @After
    fun cleanUp() = Harness.reset()

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() = Harness.standIns()
    }
}
