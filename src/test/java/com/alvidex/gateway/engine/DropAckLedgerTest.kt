package com.alvidex.gateway.engine

import com.alvidex.gateway.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DropAckLedgerTest : AppTest() {

    @Test
    fun idsStayPerCommandUntilAcknowledgedWithinTheBounds() {
        // Blank ids are dropped.
        assertEquals(listOf("a", "b"), DropAckLedger.record(app, 7, listOf("a", " ", "b")))
        // Ids merge per command without duplicates until acknowledged.
        assertEquals(listOf("a", "b", "c"), DropAckLedger.record(app, 7, listOf("b", "c")))
        DropAckLedger.acknowledged(app, 7)
        assertEquals(listOf("d"), DropAckLedger.record(app, 7, listOf("d")))
        assertEquals(emptyList<String>(), DropAckLedger.record(app, 8, emptyList()))

        // At most 50 commands: the oldest (smallest) ones go first.
        for (id in 100L until 160L) DropAckLedger.record(app, id, listOf("m$id"))
        val kept = app.getSharedPreferences("passerelle_drop_acks", 0).all.keys.map { it.toLong() }.sorted()
        // 60 commands recorded; the 10 smallest ids (100-109) are dropped to keep 50.
        assertEquals((110L until 160L).toList(), kept)

        // A merge is capped at 1000 ids, out of 1200 given.
        assertEquals(1000, DropAckLedger.merge(List(600) { "x$it" }, List(600) { "y$it" }).size)
        assertEquals(listOf("z", "3", "7"), DropAckLedger.staleKeys(listOf("3", "12", "z", "40", "7"), 2))
        assertEquals(listOf("a", "b"), DropAckLedger.decode(" a, ,b "))
    }
}
