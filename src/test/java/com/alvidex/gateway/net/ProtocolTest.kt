package com.alvidex.gateway.net

import com.alvidex.gateway.data.InboundSms
import com.alvidex.gateway.data.PendingCallback
import com.alvidex.gateway.data.SimCard
import com.alvidex.gateway.data.SmsLimit
import com.alvidex.gateway.data.Telemetry
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {

    private val uuid = "0A1B2C3D-0000-4000-8000-00000000000F"

    @Test
    fun jobsAreBoundedOrRejectedOneByOne() {
        val result = Protocol.parseJobs(JSONObject().put("jobs", JSONArray()
            .put(JSONObject().put("id", "a").put("to", " 0612 ").put("body", "x").put("parts", 300)
                .put("delay_ms", 90_000).put("sim_slot", -1).put("subscription_id", "3")
                .put("delivery_report", "no").put("send_after", "1700").put("send_after_ms", 1800).put("attempt", -2))
            .put(JSONObject().put("id", "b").put("type", "SMS").put("to", "1").put("body", ""))
            .put(JSONObject().put("id", "c").put("type", "mms").put("to", "1").put("encrypted", true))
            .put(JSONObject().put("id", "d").put("type", "fax").put("to", "1").put("body", "x"))
            .put(JSONObject().put("id", "e").put("type", "mms").put("to", "1").put("media", "nope"))
            .put(JSONObject().put("id", "f").put("type", "mms").put("to", "1").put("media", JSONArray().put(JSONObject().put("id", "12"))))
            .put(JSONObject().put("id", "g").put("type", "mms").put("to", "1").put("media", JSONArray()))
            .put(JSONObject().put("id", "h").put("type", "MMS").put("to", "1").put("delivery_report", "maybe")
                .put("media", JSONArray().put(JSONObject().put("uuid", uuid).put("mime_type", "image/png"))))
            .put(JSONObject().put("type", "sms").put("to", "1").put("body", "no id"))
            .put(JSONObject().put("id", "i").put("body", "no recipient"))))

        // Jobs are rejected one by one rather than failing the whole batch. The job with no id is
        // neither kept nor reported.
        assertEquals(listOf("a", "h"), result.jobs.map { it.id })
        val a = result.jobs[0]
        assertEquals("0612", a.to)
        // parts is capped at 255 and delay_ms at 60 000. A sim_slot of -1 and a negative attempt
        // are dropped, and "3" is read as subscription 3.
        assertEquals(255, a.parts)
        assertEquals(60_000, a.delayMs)
        assertNull(a.simSlot)
        assertEquals(3, a.subscriptionId)
        // "no" turns delivery reports off. An unrecognized value such as "maybe" (job h) counts as
        // true.
        assertFalse(a.deliveryReport)
        // send_after_ms wins over send_after.
        assertEquals(1800L, a.sendAfter)
        assertNull(a.attempt)
        assertNull(a.mediaJson)
        val h = result.jobs[1]
        assertEquals("mms", h.type)
        assertTrue(h.deliveryReport)
        assertEquals("image/png", Protocol.parseMedia(h.mediaJson)!!.single().mime)

        // An empty body, an unknown type and an empty media list are INVALID. Media that is not an
        // array, or an item without a UUID id, is MEDIA_INVALID.
        assertEquals(
            listOf("b" to Protocol.Reason.INVALID, "c" to Protocol.Reason.ENCRYPTED, "d" to Protocol.Reason.INVALID,
                "e" to Protocol.Reason.MEDIA_INVALID, "f" to Protocol.Reason.MEDIA_INVALID, "g" to Protocol.Reason.INVALID,
                "i" to Protocol.Reason.INVALID),
            result.rejected.map { it.id to it.reason },
        )
        // The reported type is lowercased.
        assertEquals("sms", result.rejected[0].type)
    }

    @Test
    fun mediaListsTakeDefaultsAndFailWhole() {
        // The id is trimmed, the name defaults to piece-<n>, the mime defaults to octet-stream,
        // and "12.9" truncates to 12. Blank input gives an empty list, while a bad entry or
        // malformed JSON makes the whole list null.
        val media = Protocol.parseMedia(JSONArray().put(JSONObject().put("id", " $uuid ").put("size", "12.9")).toString())!!
        assertEquals(uuid, media[0].id)
        assertEquals("piece-1", media[0].name)
        assertEquals("application/octet-stream", media[0].mime)
        assertEquals(12L, media[0].size)
        assertEquals(emptyList<Any>(), Protocol.parseMedia(" "))
        assertNull(Protocol.parseMedia("[1]"))
        assertNull(Protocol.parseMedia("{"))
    }

    @Test
    fun heartbeatCommandsAndServerTime() {
        val beat = Protocol.parseHeartbeat(JSONObject()
            .put("commands", JSONArray()
                .put(JSONObject().put("command", "resync"))
                .put(JSONObject().put("id", "7").put("command", "drop_messages")
                    .put("payload", JSONObject().put("message_ids", JSONArray().put("m1").put(JSONObject.NULL).put(" ").put(42)))))
            .put("server_time", "2026-01-02T03:04:05+01:00")
            .put("config", JSONObject().put("jobs_batch_size", 7)))
        // A command without an id is skipped and the id "7" is read as a number. In message_ids,
        // null and blank entries are dropped and 42 is turned into "42".
        assertEquals(listOf(Protocol.RemoteCommand(7, "drop_messages", listOf("m1", "42"))), beat.commands)
        // A missing pending_jobs count reads as -1.
        assertEquals(-1, beat.pendingJobs)
        // The +01:00 offset is applied before the text is converted to epoch milliseconds.
        assertEquals(Protocol.ServerTime(1767319445000, false), beat.serverTime)
        assertEquals(7, beat.config!!.batchSize)
        assertNull(Protocol.parseServerTime(JSONObject().put("server_time", "hier")))
        // server_time_ms wins over the text field, and the second field is true when the time came
        // from it.
        assertEquals(Protocol.ServerTime(5, true), Protocol.parseServerTime(JSONObject().put("server_time_ms", 5).put("server_time", "x")))
    }

    @Test
    fun authNeedsDottedCredentials() {
        // A blank username reads as null. Credentials without a dot throw ProtocolException.
        val auth = Protocol.parseAuth(JSONObject().put("credentials", "dev.secret").put("device", JSONObject().put("id", "d1"))
            .put("username", " "))
        assertEquals("dev.secret", auth.credentials)
        assertEquals("d1", auth.deviceUuid)
        assertNull(auth.username)
        assertThrows(ProtocolException::class.java) { Protocol.parseAuth(JSONObject().put("device_credentials", "nodot")) }
    }

    @Test
    fun jobsPathBoundsTheLimitAndKeepsOnlyAUuidClaim() {
        // The limit is clamped to 1..100. A claim is kept only if it is a UUID, and it is trimmed
        // and lowercased.
        assertEquals("/api/v1/device/jobs?limit=1", Protocol.jobsPath(0, "not-a-claim"))
        assertEquals("/api/v1/device/jobs?limit=100&claim=${uuid.lowercase()}", Protocol.jobsPath(500, " $uuid "))
    }

    @Test
    fun requestBodiesAreBounded() {
        // Battery is clamped to 100 and the network type is cut to 20 characters. The -150 signal
        // and the blank token are left out, and a negative max count is sent as JSON null both at
        // the top level and inside sms_limit.
        val beat = Protocol.heartbeatBody(Telemetry(150, true, "4G-LTE-Advanced-Pro-X", -150, false, true, " ", "2.0.0", SmsLimit(-1, 60_000)))
        assertEquals(100, beat.getInt("battery_level"))
        assertEquals("4G-LTE-Advanced-Pro-", beat.getString("network_type"))
        assertFalse(beat.has("signal_strength"))
        assertFalse(beat.has("fcm_token"))
        assertTrue(beat.isNull("sms_outgoing_check_max_count"))
        assertTrue(beat.getJSONObject("sms_limit").isNull("max_count"))
        assertEquals(60_000, beat.getJSONObject("sms_limit").getInt("interval_ms"))

        // part_index is capped at 255 and error_label is cut to 64. A negative delivery status
        // becomes 0, parts is at least 1, and a blank label is omitted.
        val callback = Protocol.callbackJson(PendingCallback(messageId = "m", partIndex = 300, event = "failed",
            errorLabel = "L".repeat(80), deliveryStatus = -3, parts = 0))
        assertEquals(255, callback.getInt("part_index"))
        assertEquals(64, callback.getString("error_label").length)
        assertEquals(0, callback.getInt("delivery_status"))
        assertEquals(1, callback.getInt("parts"))
        assertFalse(Protocol.callbackJson(PendingCallback(messageId = "m", event = "sent", errorLabel = " ")).has("error_label"))

        // from is cut to 32 characters and receivedAt 0 becomes UTC ISO-8601. Slot 4 and the empty
        // client id are left out.
        val inbound = Protocol.inboundBody(InboundSms(from = "9".repeat(40), body = "b", slot = 4, receivedAt = 0, clientId = ""))
        assertEquals(32, inbound.getString("from").length)
        assertEquals("1970-01-01T00:00:00Z", inbound.getString("received_at"))
        assertFalse(inbound.has("slot"))
        assertFalse(inbound.has("client_id"))

        // At most 1000 dropped ids are sent.
        assertEquals(1000, Protocol.ackBody(true, "r", List(1200) { "id$it" }).getJSONArray("dropped").length())
        // A two-letter country ISO is uppercased, while a three-letter one and a blank carrier
        // name are omitted.
        val sims = Protocol.simsJson(listOf(SimCard(0, null, " ", null, "fr"), SimCard(1, 5, "Op", "+33", "fra")))
        assertEquals("FR", sims.getJSONObject(0).getString("country_iso"))
        assertFalse(sims.getJSONObject(0).has("carrier_name"))
        assertFalse(sims.getJSONObject(1).has("country_iso"))
    }

    @Test
    fun simFingerprintIgnoresOrder() {
        val one = SimCard(0, 1, "A", null, "FR")
        val two = SimCard(1, 2, "B", "+33", "FR")
        assertEquals(Protocol.simFingerprint(listOf(one, two)), Protocol.simFingerprint(listOf(two, one)))
        // The fingerprint ignores SIM order but changes when a field such as the carrier name
        // changes.
        assertFalse(Protocol.simFingerprint(listOf(one)) == Protocol.simFingerprint(listOf(one.copy(carrierName = "C"))))
    }
}
