package com.alvidex.gateway.data

import com.alvidex.gateway.AppTest
import com.alvidex.gateway.data.GatewayDatabase.Companion.STATUS_DONE
import com.alvidex.gateway.data.GatewayDatabase.Companion.STATUS_PENDING
import com.alvidex.gateway.data.GatewayDatabase.Companion.STATUS_SENDING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GatewayDatabaseTest : AppTest() {

    private val db get() = GatewayDatabase.get(app)

    private fun job(id: String, attempt: Int? = null, after: Long? = null, parts: Int = 1) =
        OutboundMessage(id, "+33600000000", "x", "sms", null, parts, null, null, true, null, after, attempt)

    private fun failed(id: String) = PendingCallback(messageId = id, event = "failed", errorCode = 905)

    @Test
    fun aMessageGoesPendingClaimedSendingDoneAndIsRequeuedOnlyForALaterAttempt() {
        assertTrue(db.storeOutbound(job("m", attempt = 1)))
        // An active message cannot be stored again, even with a higher attempt.
        assertFalse(db.storeOutbound(job("m", attempt = 5)))
        assertTrue(db.claim("m"))
        // A message can be claimed only once.
        assertFalse(db.claim("m"))
        // Only a claimed message can begin sending, and only once.
        assertFalse(db.beginSending("other", 1, 0, 0, null))
        assertTrue(db.beginSending("m", 2, 0, 10, 3))
        assertFalse(db.beginSending("m", 2, 0, 10, 3))
        assertEquals(listOf(SendingRow("m", "sms", 10, 3)), db.sendingRows())
        // Beginning to send queues a "sending" callback carrying the part count.
        assertEquals(listOf("sending" to 2), db.pendingCallbacks().map { it.event to it.parts })

        // With 2 parts, the first result does not complete the message.
        assertEquals(GatewayDatabase.PartOutcome(false, false, "sms"), db.recordPart("m", failed = false))
        // The last part completes it, and one failed part marks it failed.
        assertEquals(GatewayDatabase.PartOutcome(true, true, "sms"), db.recordPart("m", failed = true))
        assertEquals(STATUS_DONE, db.statusOf("m"))
        // Parts reported after completion never complete it a second time.
        assertFalse(db.recordPart("m", failed = false).complete)
        assertFalse(db.recordDelivered("m"))
        // Delivery is reported only once both parts have been delivered.
        assertTrue(db.recordDelivered("m"))

        // A finished message is requeued only for an attempt above its last one: 1 is refused, 2
        // accepted.
        assertFalse(db.storeOutbound(job("m", attempt = 1)))
        assertTrue(db.storeOutbound(job("m", attempt = 2)))
        assertEquals(STATUS_PENDING, db.statusOf("m"))
        db.markDone("m")
        // After markDone, a job with no attempt number is accepted again.
        assertTrue(db.storeOutbound(job("m", attempt = null)))
        // Returns how many jobs were stored; "m" is already pending, so only "n" counts.
        assertEquals(1, db.storeOutboundBatch(listOf(job("m"), job("n"))))
    }

    @Test
    fun localFinishesDropsHandBacksAndReleasesTouchOnlyTheirStatuses() {
        db.storeOutboundBatch(listOf(job("late", after = 9_000), job("early", after = 1_000), job("claimed"), job("gone")))
        db.claim("claimed")
        assertFalse(db.finishLocally("claimed", failed("claimed"), listOf(STATUS_SENDING)))
        assertTrue(db.finishLocally("gone", failed("gone"), listOf(STATUS_PENDING)))
        assertFalse(db.finishLocally("gone", failed("gone"), listOf(STATUS_PENDING)))
        assertFalse(db.finishLocally("gone", failed("gone"), emptyList()))

        assertEquals(listOf("late"), db.dropPending(listOf("late", "late", "claimed", "gone", "unknown"), ::failed))
        assertEquals(1, db.releaseClaims(emptySet()))
        assertEquals(1, db.storeOutboundBatch(listOf(job("late", after = 9_000))))
        db.claim("claimed")
        assertEquals(0, db.releaseClaims(setOf("claimed")))
        assertEquals(listOf("early", "late"), db.takeAllPending())
        assertEquals(listOf("claimed"), db.takeAllPending(includeClaimed = true, callbackFor = ::failed))
        assertEquals(listOf("gone", "late", "claimed"), db.pendingCallbacks().map { it.messageId })
        assertEquals(0, db.countActiveOutbound())
    }
}
