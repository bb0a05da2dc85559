package com.alvidex.gateway.engine

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.telephony.SmsManager
import com.alvidex.gateway.AppTest
import com.alvidex.gateway.Harness
import com.alvidex.gateway.data.GatewayDatabase
import com.alvidex.gateway.data.Session
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest : AppTest() {

    /**
     * One hour ahead, so the job stays waiting instead of being sent.
     */
    private fun later(user: String) = server.queueJob(user, JSONObject().put("type", "sms").put("to", "+33600000002")
        .put("body", "Plus tard").put("send_after_ms", System.currentTimeMillis() + 3_600_000))

    private fun errorCode(id: String) = server.callbacks.last { it.getString("message_id") == id }.getInt("error_code")

    @Test
    fun claimsSendsFailsStuckMessagesHandsBackAndStops() {
        Harness.grantAll()
        val user = Harness.signIn("engine")
        val now = server.queueSms(user, "+33 6 12 34 56 78", "Bonjour")
        val waiting = later(user)

        // Heartbeat, claim of both jobs, the due one handed to the radio; the notification follows.
        GatewayService.start(app)
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        assertTrue(Harness.waitUntil { sms.lastSentTextMessageParams?.text == "Bonjour" })
        // Spaces are removed from the number before it reaches the radio.
        assertEquals("+33612345678", sms.lastSentTextMessageParams.destinationAddress)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(Harness.waitUntil {
            // The count covers both claimed jobs, the due one and the waiting one.
            notifications.getNotification(1)?.extras?.getString(Notification.EXTRA_TEXT) == "Envoi de 2 messages…"
        })
        val more = later(user)

        // Two minutes without a word from the modem, nor from the server: the message fails as
        // stuck, and the first exchange after the pause hands the waiting one back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        GatewayService.requestSync(app)
        assertTrue(Harness.waitUntil { server.callbackEvents(now) == listOf("sending", "failed") })
        // 900 marks the stuck message; the handed-back jobs get 905.
        assertEquals(900, errorCode(now))
        assertTrue(Harness.waitUntil { server.callbackEvents(waiting) == listOf("failed") })
        assertEquals(905, errorCode(waiting))
        // The job queued after the claim is the one left pending.
        assertTrue(Harness.waitUntil { GatewayDatabase.get(app).countPending() == 1 })

        // The user switches the gateway off: the job claimed since goes back, the service stops.
        Session.get(app).gatewayEnabled = false
        GatewayService.requestSync(app)
        assertTrue(Harness.waitUntil { !GatewayService.isRunning() })
        assertTrue(Harness.waitUntil { server.callbackEvents(more) == listOf("failed") })
        assertEquals(905, errorCode(more))
        // Switching off ends in STOPPED, not in an error state.
        assertEquals(ConnState.STOPPED, GatewayStatus.state.value)
    }
}
