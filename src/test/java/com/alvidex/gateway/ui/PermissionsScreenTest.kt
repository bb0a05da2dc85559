package com.alvidex.gateway.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.alvidex.gateway.AppTest
import com.alvidex.gateway.MainActivity
import com.alvidex.gateway.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsScreenTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private companion object {
        // Extras of the system's permission request: the asked names go out, and one result per
        // name comes back.
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }

    /** The user's answer in the system dialog of the last request, returned as the system does. */
    private fun answer(scenario: ActivityScenario<MainActivity>, grant: Boolean) = scenario.onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // !! makes the test fail if the last started activity is not a permission request.
        val names = request.getStringArrayExtra(NAMES)!!
        // Granting in the shadow first makes later checkSelfPermission calls agree with the
        // answer.
        if (grant) shadowOf(app).grantPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every asked name gets the same answer; a partial grant is not simulated here.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra(NAMES, names).putExtra(RESULTS, IntArray(names.size) { result }))
    }

    private fun tap(text: String, index: Int = 0) {
        // performScrollTo brings a card below the fold into view; index picks among several nodes
        // with the same text.
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()
        // Lets recomposition after the click finish before the next lookup.
        compose.waitForIdle()
    }

    @Test
    fun fourPermissionsBlockedCardAutostartAndContinue() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Continuer").assertIsNotEnabled()
            // The notice under the cards tells what the disabled button needs.
            compose.onNodeWithText("autorisations obligatoires pour continuer", substring = true).assertIsDisplayed()

            // SMS: Android refuses without showing a dialog (restricted settings).
            tap("Autoriser")
            scenario.onActivity {
                // Sending and receiving SMS are asked for in one request.
                assertEquals(listOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS),
                    shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
            }
            answer(scenario, grant = false)
            compose.onNodeWithText("Paramètres restreints").performScrollTo().assertIsDisplayed()
            // The card now sends the user to the app's settings, where SMS gets allowed.
            tap("Ouvrir les paramètres")
            // nextStartedActivity removes the intent it returns from Robolectric's list, so each
            // check sees the activity that the last tap started.
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
            // The user's choice in settings is simulated by a direct grant; only the return to the
            // app goes through the lifecycle.
            shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)
            // Going back to STARTED and then RESUMED replays the return from settings; the card
            // must update on resume.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            assertEquals(0, compose.onAllNodesWithText("Paramètres restreints").fetchSemanticsNodes().size)

            // Battery: the system's exemption screen.
            tap("Autoriser")
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()

            // Phone and notifications: allowed in the dialog.
            tap("Autoriser")
            answer(scenario, grant = true)
            tap("Autoriser")
            scenario.onActivity {
                assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
            }
            answer(scenario, grant = true)
            // No "Autoriser" left means all four required cards are satisfied.
            assertEquals(0, compose.onAllNodesWithText("Autoriser").fetchSemanticsNodes().size)

            // Autostart can only be advised: the card marks it as seen.
            tap("Ouvrir les réglages")
            compose.onNodeWithText("Vu").performScrollTo().assertIsDisplayed()
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

            // Disabled at the start; it enables once the four permissions are held and autostart
            // is marked seen.
            compose.onNodeWithText("Continuer").assertIsEnabled().performClick()
            compose.onNodeWithText("Se connecter").assertExists()
            assertTrue(Session.get(app).onboardingDone)
        }
    }
}
