package com.alvidex.gateway.engine

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.alvidex.gateway.AppTest
import com.alvidex.gateway.Harness
import com.alvidex.gateway.data.Session
import com.alvidex.gateway.fcm.FcmToken
import com.alvidex.gateway.fcm.PushService
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WakeUpsTest : AppTest() {

    @Test
    fun pushBootAndWatchdogBringTheGatewayBack() {
        Harness.grantAll()
        Harness.startProviders()
        val user = Harness.signIn("wakeups")

        // No Firebase project: no token, the gateway polls.
        val fetch = Executors.newSingleThreadExecutor().submit<String?> { FcmToken.fetch(app, 4) }
        // The fetch runs on its own thread, so waitUntil bounds how long the test waits for it.
        assertTrue(Harness.waitUntil { fetch.isDone })
        assertNull(fetch.get())

        // Push: a new token goes out with the next heartbeat; a message wakes the engine.
        val push = Robolectric.buildService(PushService::class.java).create().get()
        // The token is stored in the session right away but only reaches the server with a
        // heartbeat.
        push.onNewToken("token-1")
        assertEquals("token-1", Session.get(app).fcmToken)
        // An empty message is enough: any push wakes the engine, whatever its payload.
        push.onMessageReceived(RemoteMessage(Bundle()))
        assertTrue(Harness.waitUntil { server.telemetry.any { it.optString("fcm_token") == "token-1" } })
        assertTrue(GatewayService.isRunning())
        GatewayService.stop(app)
        assertTrue(Harness.waitUntil { !GatewayService.isRunning() })

        // Boot with a disabled account: the watchdog is armed, the service is not started.
        server.setStatus(user, "disabled")
        // The status is also set locally, so the boot receiver sees the account as disabled
        // without asking the server.
        Session.get(app).accountStatus = "disabled"
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper is what delivers the boot broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle()
        // The watchdog is unique work, so repeated boots still leave exactly one entry.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("passerelle_watchdog").get().size)
        assertNull(shadowOf(app).nextStartedService)

        // The watchdog's runs: a blocked account still reports in; once re-enabled, it restarts.
        val watchdog = TestListenableWorkerBuilder.from(app, ServiceWatchdogWorker::class.java).build()
        // The beat count is recorded first: a disabled account still sends one heartbeat per
        // watchdog run but starts no service.
        val beats = server.telemetry.size
        assertEquals(ListenableWorker.Result.success(), watchdog.doWork())
        assertEquals(beats + 1, server.telemetry.size)
        assertNull(shadowOf(app).nextStartedService)
        server.setStatus(user, "approved")
        // This run reads the new status from the server, stores it in the session and then starts
        // the service.
        assertEquals(ListenableWorker.Result.success(), watchdog.doWork())
        assertEquals("approved", Session.get(app).accountStatus)
        assertTrue(Harness.waitUntil { GatewayService.isRunning() })
    }
}
