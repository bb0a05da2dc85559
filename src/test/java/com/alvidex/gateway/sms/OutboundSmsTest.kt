package com.alvidex.gateway.sms

import android.app.Activity
import android.os.Looper
import android.telephony.SmsManager
import com.alvidex.gateway.AppTest
import com.alvidex.gateway.Harness
import com.alvidex.gateway.engine.GatewayService
import com.alvidex.gateway.engine.GatewayStatus
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OutboundSmsTest : AppTest() {

    @Test
    fun sentAndDeliveredPartsAndAFailedSendReachTheServer() {
        Harness.grantAll()
        val user = Harness.signIn("outbound")
        val ok = server.queueSms(user, "0612345678", "Premier")
        // The second one waits 30 s after the first on the same line.
        val ko = server.queueJob(user, JSONObject().put("type", "sms").put("to", "0698765432")
            .put("body", "Second").put("delay_ms", 30_000))
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))

        GatewayService.start(app)
        // The first message has no delay, so it goes out as soon as the service claims it.
        assertTrue(Harness.waitUntil { sms.lastSentTextMessageParams?.text == "Premier" })
        val first = sms.lastSentTextMessageParams
        // The sent result comes before the delivery report, matching the expected callback order.
        first.sentIntent.send(app, Activity.RESULT_OK, null)
        first.deliveryIntent.send(app, Activity.RESULT_OK, null)
        assertTrue(Harness.waitUntil { server.callbackEvents(ok) == listOf("sending", "sent", "delivered") })

        // Moves the clock past the 30 s delay. requestSync then triggers the send without waiting
        // for the next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        GatewayService.requestSync(app)
        assertTrue(Harness.waitUntil { sms.lastSentTextMessageParams?.text == "Second" })
        // RESULT_ERROR_NO_SERVICE is 4, and it is reported with the label NO_SERVICE.
        sms.lastSentTextMessageParams.sentIntent.send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null)
        assertTrue(Harness.waitUntil { server.callbackEvents(ko) == listOf("sending", "failed") })
        val failed = server.callbacks.last { it.getString("message_id") == ko }
        assertEquals(4, failed.getInt("error_code"))
        assertEquals("NO_SERVICE", failed.getString("error_label"))

        // Each counter counts final outcomes only, so one message per outcome here.
        assertEquals(1, GatewayStatus.sentToday.value)
        assertEquals(1, GatewayStatus.deliveredToday.value)
        assertEquals(1, GatewayStatus.failedToday.value)
    }
}
