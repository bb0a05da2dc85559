package com.alvidex.gateway.engine

import com.alvidex.gateway.data.OutboundMessage
import com.alvidex.gateway.data.SendingRow
import com.alvidex.gateway.net.Protocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineRulesTest {

    @Test
    fun clockOffsetKeepsThePreviousValueOnABadSample() {
        val precise = Protocol.ServerTime(5_200, true)
        // Offset = 5_200 minus the midpoint of 1_000 and 1_400 (1_200), giving 4_000.
        assertEquals(4_000, ClockSync.offset(precise, 1_000, 1_400, 7))
        assertEquals(7, ClockSync.offset(null, 1_000, 1_400, 7))
        // An end time before the start time keeps the previous offset.
        assertEquals(7, ClockSync.offset(precise, 1_400, 1_000, 7))
        // A 10_001 ms round trip is too long to trust, so the previous offset stays.
        assertEquals(7, ClockSync.offset(precise, 0, 10_001, 7))
        // A coarse date (whole seconds) is shifted by 500 ms and small offsets count as none.
        assertEquals(4_500, ClockSync.offset(Protocol.ServerTime(5_200, false), 1_000, 1_400, 7))
        assertEquals(0, ClockSync.offset(Protocol.ServerTime(-1_100, false), 1_000, 1_400, 7))
    }

    @Test
    fun offlinePauseArmsOneHandbackAndAsksForKeepAlives() {
        val pause = OfflinePause()
        assertTrue(pause.isOffline(0))
        // The first success after going offline arms one hand-back and pauses sending.
        assertTrue(pause.onSuccess(1_000))
        assertTrue(pause.isPaused(1_000))
        // A later success does not arm another hand-back.
        assertFalse(pause.onSuccess(2_000))
        pause.handbackDone()
        assertTrue(pause.canStartSend(46_999))
        // 45 s after the last success at 2_000, the gateway counts as offline again.
        assertTrue(pause.isOffline(47_000))
        assertTrue(pause.isOffline(1_000))

        assertFalse(pause.needsKeepAlive(20_000, null, hasPending = true))
        assertFalse(pause.needsKeepAlive(30_000, null, hasPending = false))
        assertTrue(pause.needsKeepAlive(30_000, null, hasPending = true))
        // With a keep-alive at 25_000, 30_000 is too soon; 35_000 needs one.
        assertFalse(pause.needsKeepAlive(30_000, 25_000, hasPending = true))
        assertTrue(pause.needsKeepAlive(35_000, 25_000, hasPending = true))

        assertEquals(500L, pause.restorable(500, 3, 3, 1_000))
        // Returns a value only when both counts match and it is under the limit.
        assertNull(pause.restorable(500, 2, 3, 1_000))
        assertNull(pause.restorable(1_500, 3, 3, 1_000))
        assertNull(pause.restorable(500, null, 3, 1_000))
        // 100_000 - 54_999 = 45_001 ms, over the 45 s bound; exactly 45 s is not stale.
        assertTrue(OfflinePause.isStaleReplay(54_999, 100_000))
        assertFalse(OfflinePause.isStaleReplay(55_000, 100_000))
        assertFalse(OfflinePause.isStaleReplay(null, 100_000))
    }

    private fun message(id: String, slot: Int? = null, sub: Int? = null, delay: Int? = null, after: Long? = null) =
        OutboundMessage(id, "+33600000000", "x", "sms", null, 1, slot, sub, true, delay, after, null)

    @Test
    fun schedulerSpacesSendsPerLineAndNeverReordersALine() {
        val scheduler = SendScheduler()
        val a1 = message("a1", slot = 0)
        val a2 = message("a2", slot = 0)
        val b1 = message("b1", sub = 7, after = 10_000)
        assertEquals("a1", scheduler.next(listOf(a1, a2, b1), 0, 9_000, 0, 2_000)!!.message.id)
        scheduler.markStarted(a1.simKey, 0)
        // Slot 0 waits its 2 s; the other line's deadline, 500 ms away in server time, comes first.
        assertEquals(SendScheduler.Decision(b1, 500), scheduler.next(listOf(a2, b1), 0, 9_000, 500, 2_000))
        // Slot 0 started at 0 with 2_000 ms spacing; at 500 the wait is 1_500.
        assertEquals(1_500L, scheduler.waitFor(a2, 500, 9_000, 0, 2_000))
        // A 90_000 ms delay is capped at 60_000: 60_000 - 1_000 = 59_000.
        assertEquals(59_000L, scheduler.waitFor(message("c", slot = 0, delay = 90_000), 1_000, 0, 0, 0))
        // A negative delay counts as none.
        assertEquals(0L, scheduler.waitFor(message("d", slot = 0, delay = -5), 1_000, 0, 0, 2_000))
        assertNull(scheduler.next(emptyList(), 0, 0, 0, 0))
        // The line key uses both slot and sub, so the same slot with a different sub is another
        // line.
        assertFalse(message("e", slot = 1).simKey == message("f", slot = 1, sub = 4).simKey)
        scheduler.reset()
        // After reset, no previous start holds the line back.
        assertEquals(0L, scheduler.waitFor(a2, 500, 9_000, 0, 2_000))
    }

    @Test
    fun stuckWhenTheClocksCannotBeTrustedOrTheTimeoutPassed() {
        // No start time: always stuck.
        assertTrue(StuckPolicy.isStuck(SendingRow("a", "sms", null, 1), 1_000, 1))
        // A changed boot count makes the start time meaningless.
        assertTrue(StuckPolicy.isStuck(SendingRow("a", "sms", 100, 1), 1_000, 2))
        assertFalse(StuckPolicy.isStuck(SendingRow("a", "sms", 100, null), 1_000, 2))
        assertTrue(StuckPolicy.isStuck(SendingRow("a", "sms", 5_000, 1), 1_000, 1))
        // 120_000 ms elapsed is the SMS limit; 119_999 ms is not stuck.
        assertTrue(StuckPolicy.isStuck(SendingRow("a", "sms", 100_000, 1), 220_000, 1))
        assertFalse(StuckPolicy.isStuck(SendingRow("a", "sms", 100_001, 1), 220_000, 1))
        assertFalse(StuckPolicy.isStuck(SendingRow("a", "mms", 100_000, 1), 220_000, 1))
        // MMS gets a longer timeout: still sending at 120 s, stuck at 300 s.
        assertTrue(StuckPolicy.isStuck(SendingRow("a", "mms", 100_000, 1), 400_000, 1))
    }

    @Test
    fun prefetchAtHalfABatchWhenMoreIsExpected() {
        // Prefetch when 10 of a 20-job batch remain, unless a request is already out.
        assertTrue(RefillPolicy.shouldPrefetch(10, 20, serverMayHaveMore = true, jobsRequested = false))
        assertFalse(RefillPolicy.shouldPrefetch(11, 20, serverMayHaveMore = true, jobsRequested = true))
        assertFalse(RefillPolicy.shouldPrefetch(0, 20, serverMayHaveMore = false, jobsRequested = false))
        // The server may have more only when it returned a full batch.
        assertTrue(RefillPolicy.serverMayHaveMore(20, 20))
        assertFalse(RefillPolicy.serverMayHaveMore(20, 19))
        assertFalse(RefillPolicy.serverMayHaveMore(0, 0))
    }
}
