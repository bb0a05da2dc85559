package com.alvidex.gateway

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import com.alvidex.gateway.engine.GatewayService
import com.alvidex.gateway.stubs.FakeAndroidKeyStore
import java.security.KeyStore
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun freshStartOpensOnPermissionsAndASignedInStartResumesTheGateway() {
        println("Robolectric started ${app.javaClass.name} from the manifest (${app.packageName})")
        assertTrue(app is GatewayApp)
        // The app creates this channel at start, before any notification is posted.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("passerelle")
        assertEquals("Passerelle", channel.name)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Autorisations").assertIsDisplayed()
        }
        // Without permissions and sign-in, a fresh start must not start the gateway service.
        assertNull(shadowOf(app).nextStartedService)

        // The legacy clean-up runs once per install: old preferences and key go, later ones stay.
        val legacy = app.getSharedPreferences("gateluks_settings", 0)
        legacy.edit().putString("token", "old").commit()
        FakeAndroidKeyStore.keys["fr.gateluks.gateway.credentials"] = SecretKeySpec(ByteArray(16), "AES")
        // Clearing passerelle_app makes the next onCreate behave as a first start, so the clean-up
        // runs again.
        app.getSharedPreferences("passerelle_app", 0).edit().clear().commit()
        app.onCreate()
        assertFalse(app.getSharedPreferences("gateluks_settings", 0).contains("token"))
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("fr.gateluks.gateway.credentials"))
        app.getSharedPreferences("gateluks_settings", 0).edit().putString("token", "new").commit()
        // This second onCreate must not clean again, so the newly written token stays.
        app.onCreate()
        assertTrue(app.getSharedPreferences("gateluks_settings", 0).contains("token"))

        // The next process start of a signed-in phone arms the watchdog and starts the service.
        Harness.grantAll()
        // WorkManager gets its instance from this provider; without it the watchdog enqueue at
        // start would fail.
        Harness.startProviders()
        Harness.signIn("start")
        app.onCreate()
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Unique work: repeated starts keep a single watchdog entry.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("passerelle_watchdog").get().size)
    }
}
