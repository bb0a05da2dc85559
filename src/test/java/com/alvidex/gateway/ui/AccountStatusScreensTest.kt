package com.alvidex.gateway.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.alvidex.gateway.AppTest
import com.alvidex.gateway.Harness
import com.alvidex.gateway.MainActivity
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Step functions below move looper time forward, so the app's polls run without the test waiting
 * in real time.
 */
@RunWith(RobolectricTestRunner::class)
class AccountStatusScreensTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    /** Five seconds pass on the phone: the next status check runs. */
    private fun nextPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test
    fun pendingThenRefusedThenDisabledThenApprovedAsTheServerDecides() {
        Harness.grantAll()
        val user = Harness.signIn("waiting", status = "pending")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Demande envoyée")

            // The status changes on the server alone, so the app can only learn it from the polls
            // that step runs.
            server.setStatus(user, "rejected")
            // step runs before every check, so looper time moves on five seconds at a time until
            // the text shows or the timeout ends.
            compose.awaitText("Compte refusé", step = ::nextPoll)
            server.setStatus(user, "disabled")
            compose.awaitText("Compte désactivé", step = ::nextPoll)
            server.setStatus(user, "approved")
            compose.awaitText("Passerelle active", step = ::nextPoll)
        }
    }
}
