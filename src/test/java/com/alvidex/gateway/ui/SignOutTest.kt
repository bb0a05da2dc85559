package com.alvidex.gateway.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.alvidex.gateway.AppTest
import com.alvidex.gateway.Harness
import com.alvidex.gateway.MainActivity
import com.alvidex.gateway.data.Session
import com.alvidex.gateway.device.DeviceInfo
import com.alvidex.gateway.net.ApiClient
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignOutTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun signOutRetriesAfterAServerFailureAndA401SignsOutWithANotice() {
        Harness.grantAll()
        val user = Harness.signIn("leaving")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Passerelle active")

            // The server is down: the session stays and the error dialog offers a retry.
            server.down = true
            compose.onNodeWithContentDescription("Déconnecter").performClick()
            compose.onNodeWithText("Déconnecter").performClick()
            // A longer wait than the 10 s default, so the failed request has time to surface.
            compose.awaitText("couldn't sign out", timeoutMs = 20_000)
            assertTrue(Session.get(app).signedIn)
            server.down = false
            // The retry sends the sign-out again with the server back up; success ends the session
            // and unenrols the phone.
            compose.onNodeWithText("retry").performClick()
            compose.awaitText("Se connecter", timeoutMs = 20_000)
            assertFalse(Session.get(app).signedIn)
            assertFalse(server.isEnrolled(user))

            // Signed in again, until another phone takes the account: the next heartbeat gets 401.
            compose.type("Nom d’utilisateur", user)
            compose.type("Mot de passe", "secret-$user")
            compose.tap("Se connecter")
            compose.awaitText("Passerelle active", step = Harness::runServices)
            // Signing in again with the same account enrols another device: the fake server
            // replaces the credentials, so the phone's old ones get 401.
            ApiClient(null).login(user, "secret-$user", DeviceInfo.identity(app, null), emptyList())
            compose.awaitText("ce compte est utilisé sur un autre téléphone", timeoutMs = 20_000) {
                // 61 s of looper time passes the 60 s heartbeat interval that the server's config
                // sends.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
                Harness.runServices()
            }
            // The 401 ends the session as well as showing the notice.
            assertFalse(Session.get(app).signedIn)
        }
    }
}
