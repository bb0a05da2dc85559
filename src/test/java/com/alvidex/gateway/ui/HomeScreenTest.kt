package com.alvidex.gateway.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.alvidex.gateway.AppTest
import com.alvidex.gateway.Harness
import com.alvidex.gateway.MainActivity
import com.alvidex.gateway.data.GatewayDatabase
import com.alvidex.gateway.data.Session
import com.alvidex.gateway.engine.GatewayStatus
import com.alvidex.gateway.engine.GatewaySync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun showsTheGatewayAndSwitchingItOffHandsPendingMessagesBack() {
        Harness.grantAll()
        val user = Harness.signIn("home")
        // A job this phone took from the server and has not sent yet.
        val id = server.queueSms(user, "+33600000003", "En attente")
        // Takes the queued job into the phone's database; pausing the gateway must hand it back.
        GatewaySync.claimJobs(app, 20)
        assertEquals(1, GatewayDatabase.get(app).countPending())
        // Three inbound SMS counted before launch; the home screen shows that count as "3".
        repeat(3) { GatewayStatus.incrementInbound() }

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Passerelle active")
            compose.onNodeWithText("SMS entrants").assertExists()
            compose.onNodeWithText("3").assertExists()
            compose.onNodeWithText("Aucune SIM active").assertExists()
            compose.onNodeWithText("Batterie").assertExists()
            // Only the fixed part is matched, since the version number that follows depends on the
            // SDK Robolectric runs.
            compose.awaitText("· Android ")

            compose.onNodeWithText("Passerelle active").performClick()
            compose.awaitText("En pause")
            compose.awaitText("Pause : 1 message(s) rendus au serveur")
            assertFalse(Session.get(app).gatewayEnabled)
            // The hand-back runs in the background, so the callback is awaited before the exact
            // list is checked.
            Harness.waitUntil { server.callbackEvents(id) == listOf("failed") }
            assertEquals(listOf("failed"), server.callbackEvents(id))
            assertEquals(0, GatewayDatabase.get(app).countPending())
        }
    }
}
