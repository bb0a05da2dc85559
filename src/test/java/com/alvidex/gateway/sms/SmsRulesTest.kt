package com.alvidex.gateway.sms

import com.alvidex.gateway.sms.DeliveryReport.Outcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SmsRulesTest {

    private fun report(format: String?, status: Int?, ok: Boolean) =
        DeliveryReport.classify(format, status, ok).let { it.outcome to it.deliveryStatus }

    @Test
    fun deliveryReportsFollowTheirFormat() {
        // With no status, the ok flag alone decides the outcome.
        assertEquals(Outcome.DELIVERED to null, report("3gpp", null, ok = true))
        assertEquals(Outcome.UNDELIVERED to null, report(null, null, ok = false))
        assertEquals(Outcome.UNDELIVERED to null, report("3gpp", -1, ok = false))
        // In 3GPP, statuses below 0x20 mean delivered even when ok is false, 0x20–0x3F mean
        // pending and 0x40 and above mean undelivered. Only the low byte counts, so 0x1FF becomes
        // 0xFF.
        assertEquals(Outcome.DELIVERED to 0x1F, report("3gpp", 0x1F, ok = false))
        assertEquals(Outcome.PENDING to 0x20, report("3gpp", 0x20, ok = true))
        assertEquals(Outcome.UNDELIVERED to 0x40, report("3gpp", 0x40, ok = true))
        assertEquals(Outcome.UNDELIVERED to 0xFF, report("3gpp", 0x1FF, ok = true))
        // 3GPP2: the error class in bits 24-25, whatever the sign bit.
        assertEquals(Outcome.DELIVERED to 0, report("3gpp2", 0x80000000.toInt(), ok = false))
        // Error class 2 reports as 32 (pending) and class 3 as 64 (undelivered).
        assertEquals(Outcome.PENDING to 32, report("3gpp2", 0x02000000, ok = true))
        assertEquals(Outcome.UNDELIVERED to 64, report("3gpp2", 0x03000000, ok = true))
    }

    @Test
    fun phoneNumbersKeepDigitsAndALeadingPlus() {
        // Separators are dropped. A plus is allowed only at the start, and letters give null.
        assertEquals("0612345678", PhoneNumbers.normalize("06 12.34-56/78"))
        assertEquals("+33612", PhoneNumbers.normalize("  +33 (6) 12 "))
        assertEquals("123", PhoneNumbers.normalize("123"))
        assertNull(PhoneNumbers.normalize("33+6"))
        assertNull(PhoneNumbers.normalize("06a"))
        // A plus with only two digits is rejected, while three bare digits pass.
        assertNull(PhoneNumbers.normalize("+12"))
    }
}
