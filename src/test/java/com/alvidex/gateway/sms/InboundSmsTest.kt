package com.alvidex.gateway.sms

import android.content.Intent
import android.provider.Telephony
import com.alvidex.gateway.AppTest
import com.alvidex.gateway.Harness
import com.alvidex.gateway.engine.GatewayStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InboundSmsTest : AppTest() {

    /** An SMS-DELIVER PDU (3GPP TS 23.040) as the modem hands it over: GSM 7-bit text. */
    private fun deliverPdu(from: String, text: String): ByteArray {
        val digits = from.removePrefix("+")
        // An odd digit count is padded with F, and each pair is nibble-swapped, so "61" becomes
        // 0x16.
        val address = (digits + if (digits.length % 2 == 1) "F" else "").chunked(2)
            .map { (it[1].digitToInt(16) shl 4 or it[0].digitToInt(16)).toByte() }
        // Each char code is used directly as a septet, which holds for the plain letters used
        // here.
        val septets = text.map { it.code }
        val packed = ArrayList<Byte>()
        var bits = 0
        var acc = 0
        for (s in septets) {
            // Septets are packed low bits first: "Bonjour" is 7 × 7 = 49 bits, so 6 full bytes
            // plus 1 leftover bit, 7 bytes.
            acc = acc or (s shl bits)
            bits += 7
            while (bits >= 8) { packed += (acc and 0xFF).toByte(); acc = acc ushr 8; bits -= 8 }
        }
        if (bits > 0) packed += acc.toByte()
        // Service-centre time stamp: now (UTC), in swapped semi-octets.
        val now = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)
        // Each field is semi-octet swapped (25 becomes 0x52), and the final 0 is the time zone.
        val timestamp = listOf(now.year % 100, now.monthValue, now.dayOfMonth, now.hour, now.minute, now.second, 0)
            .map { (it % 10 shl 4 or it / 10).toByte() }
        // The address length counts digits, not bytes, and the user-data length counts septets.
        return (listOf<Byte>(0x00, 0x04, digits.length.toByte(), 0x91.toByte()) + address +
            listOf<Byte>(0x00, 0x00) + timestamp + listOf(septets.size.toByte()) + packed).toByteArray()
    }

    @Test
    fun receivedSmsIsSpooledThenRelayedToTheServer() {
        Harness.grantAll()
        Harness.signIn("inbound")
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu("+33612345678", "Bonjour")))
            .putExtra("format", "3gpp")
        app.sendBroadcast(intent)

        assertTrue(Harness.waitUntil { server.inbound.isNotEmpty() })
        val relayed = server.inbound.single()
        assertEquals("+33612345678", relayed.getString("from"))
        assertEquals("Bonjour", relayed.getString("body"))
        // The intent carries no slot extra, so none is relayed, but a client id is always
        // generated.
        assertFalse(relayed.has("slot"))
        assertTrue(relayed.getString("client_id").isNotBlank())
        assertEquals(1, GatewayStatus.inboundToday.value)
    }
}
