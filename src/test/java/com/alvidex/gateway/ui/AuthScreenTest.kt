package com.alvidex.gateway.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.alvidex.gateway.AppTest
import com.alvidex.gateway.Harness
import com.alvidex.gateway.MainActivity
import com.alvidex.gateway.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthScreenTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun refusedLoginThenMismatchedRegistrationThenPendingAccount() {
        Harness.grantAll()
        // With onboarding marked done and permissions granted, ScreenSelection gives Auth instead
        // of Permissions.
        Session.get(app).onboardingDone = true
        server.createAccount("known", "right-pass")
        ActivityScenario.launch(MainActivity::class.java).use {
            // The server refuses the password: its message is shown.
            compose.type("Nom d’utilisateur", "known")
            compose.type("Mot de passe", "wrong-pass")
            compose.tap("Se connecter")
            compose.awaitText("Nom d’utilisateur ou mot de passe incorrect.")
            assertFalse(Session.get(app).signedIn)

            // Registration: the local check catches the mismatch before any request.
            compose.onNodeWithText("Inscription").performClick()
            compose.type("Nom d’utilisateur", "newphone")
            compose.type("Mot de passe", "secret1")
            compose.type("Confirmer le mot de passe", "secret2")
            compose.tap("Créer mon compte")
            compose.awaitText("Les mots de passe ne correspondent pas.")
            // null means the server holds no such account, so the mismatched form sent nothing.
            assertEquals(null, server.status("newphone"))

            // type replaces a field's whole text, so only the confirmation changes; username and
            // password keep what was typed before.
            compose.type("Confirmer le mot de passe", "secret1")
            compose.tap("Créer mon compte")
            compose.awaitText("Demande envoyée")
            val session = Session.get(app)
            assertTrue(session.signedIn)
            assertEquals("newphone", session.username)
            // A new account waits for approval: the server creates it pending, and the session
            // keeps that status.
            assertEquals("pending", session.accountStatus)
            assertEquals("pending", server.status("newphone"))
        }
    }
}
