/*
 * Builds the JSON bodies the device sends and turns server replies into typed results, reading
 * every field leniently. Senders call the body builders (`authBody`, `heartbeatBody`,
 * `callbacksBody`, `inboundBody`, `ackBody`), which truncate, clamp or omit each value so
 * malformed local data never becomes a bad field. On the way back, `parseAuth`, `parseHeartbeat`,
 * `parseJobs` and `parseCallbacksResponse` read through the shared `str`, `int_`, `long_` and
 * `bool` helpers, so a missing, null or wrongly typed field yields null or a default rather than
 * an exception. Jobs go through `parseJob` and `parseMedia`, and each one ends up either accepted
 * or listed with a rejection reason.
 */
package com.alvidex.gateway.net

import com.alvidex.gateway.data.DeviceConfig
import com.alvidex.gateway.data.DeviceIdentity
import com.alvidex.gateway.data.InboundSms
import com.alvidex.gateway.data.MediaRef
import com.alvidex.gateway.data.OutboundMessage
import com.alvidex.gateway.data.PendingCallback
import com.alvidex.gateway.data.SimCard
import com.alvidex.gateway.data.Telemetry
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Contrat réseau de l'application : construction des corps JSON envoyés et
 * analyse tolérante des réponses du serveur.
 */
object Protocol {

    // Bornes appliquées aux champs envoyés.
    const val MAX_INBOUND_FROM = 32
    /**
     * Inbound bodies longer than this are cut to their first 4096 characters before sending.
     */
    const val MAX_INBOUND_BODY = 4096
    /**
     * `client_id` is cut to this many characters in `inboundBody`.
     */
    const val MAX_CLIENT_ID = 64

    /**
     * Lowercase-only pattern, so `jobsPath` lowercases the claim before matching it.
     */
    private val UUID_RE = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    /**
     * Unlike `UUID_RE`, media ids may use either case and are kept exactly as received.
     */
    private val MEDIA_ID =
        Regex("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$")
    /**
     * Caps `error_label` in callbacks; a 100-character label is sent as its first 64.
     */
    const val MAX_LABEL = 64
    /**
     * Upper bound for a job's `delay_ms`; a request for 90000 is stored as 60000.
     */
    const val MAX_DELAY_MS = 60_000
    /**
     * At most this many dropped job ids go into one acknowledgement; extra ones are cut off.
     */
    const val MAX_DROPPED_ACK = 1000

    // ---------- Corps des requêtes ----------

    // Empreinte stable des SIM, triées par slot.
    fun simFingerprint(sims: List<SimCard>): String =
        sims.sortedBy { it.slot }.joinToString(";") { s ->
            listOf(s.slot, s.subscriptionId, s.carrierName, s.phoneNumber, s.countryIso)
                .joinToString("|") { it?.toString() ?: "" }
        }

    /**
     * The password goes into the body as given, while the device and SIM parts go through
     * `deviceJson` and `simsJson` with their truncation rules.
     */
    @Throws(JSONException::class)
    fun authBody(
        username: String,
        password: String,
        device: DeviceIdentity,
        sims: List<SimCard>
    ): JSONObject =
        JSONObject()
            .put("username", username)
            .put("password", password)
            .put("device", deviceJson(device))
            .put("sims", simsJson(sims))

    // Identité du device : uniquement ce que l'appli connaît.
    @Throws(JSONException::class)
    fun deviceJson(device: DeviceIdentity): JSONObject = JSONObject()
        .put("name", device.name.take(100))
        .put("model", device.model.take(100))
        .put("manufacturer", device.manufacturer.take(100))
        .put("android_version", device.androidVersion.take(32))
        .put("app_version", device.appVersion.take(32))
        .apply {
            // A null or blank token leaves the key out entirely rather than sending an empty
            // string.
            device.fcmToken?.takeIf { it.isNotBlank() }?.let { put("fcm_token", it) }
            // Identifiant d'installation, omis s'il est vide.
            device.installId?.takeIf { it.isNotBlank() }?.let { put("install_id", it) }
        }

    /**
     * Each SIM becomes one object in list order; only `slot` is always present.
     */
    @Throws(JSONException::class)
    fun simsJson(sims: List<SimCard>): JSONArray = JSONArray().apply {
        // No sorting happens here, unlike `simFingerprint`, which orders by slot.
        sims.forEach { s ->
            put(
                JSONObject()
                    .put("slot", s.slot)
                    .apply {
                        // The subscription id is sent whenever it is non-null, with no range
                        // check.
                        s.subscriptionId?.let { put("subscription_id", it) }
                        // Porteur / numéro / pays : omis s'ils sont vides ou
                        // mal formés, tronqués aux longueurs acceptées.
                        s.carrierName?.takeIf { it.isNotBlank() }
                            ?.let { put("carrier_name", it.take(100)) }
                        s.phoneNumber?.takeIf { it.isNotBlank() }
                            ?.let { put("phone_number", it.take(32)) }
                        // Any two-character code is accepted and uppercased, for example "fr"
                        // becomes "FR"; a three-character code is dropped.
                        s.countryIso?.takeIf { it.length == 2 }
                            ?.let { put("country_iso", it.uppercase(Locale.ROOT)) }
                    }
            )
        }
    }

    /**
     * Keys appear only when the telemetry value is present, except for the app version and the
     * quota fields, which are always written.
     */
    fun heartbeatBody(t: Telemetry): JSONObject = JSONObject().apply {
        // Normalisation à la construction : une valeur hors bornes est omise.
        t.batteryLevel?.let { put("battery_level", it.coerceIn(0, 100)) }
        // Boolean flags are passed through as they are; a null flag leaves its key out.
        t.batteryCharging?.let { put("battery_charging", it) }
        t.networkType?.let { put("network_type", it.take(20)) }
        // Readings outside -140..0 are dropped rather than clamped; -150 and 5 are both omitted.
        t.signalStrength?.takeIf { it in -140..0 }?.let { put("signal_strength", it) }
        t.batteryOptimized?.let { put("battery_optimized", it) }
        t.fcmConnected?.let { put("fcm_connected", it) }
        // Jeton FCM omis s'il est vide.
        t.fcmToken?.takeIf { it.isNotBlank() }?.let { put("fcm_token", it) }
        // Quotas d'envoi : une valeur absente ou négative est envoyée à NULL,
        // à plat et dans `sms_limit`.
        val maxCount = t.smsLimit.maxCount?.takeIf { it >= 0 }
        val interval = t.smsLimit.intervalMs?.takeIf { it >= 0L }
        // Always sent, cut to 32 characters.
        put("app_version", t.appVersion.take(32))
        // `JSONObject.NULL` writes an explicit null, so the key is present even when the limit is
        // absent; a plain `put` of null would remove it instead.
        put("sms_outgoing_check_max_count", maxCount ?: JSONObject.NULL)
        put("sms_outgoing_check_interval_ms", interval ?: JSONObject.NULL)
        // The nested object repeats the same two values as the flat keys, so both forms always
        // agree.
        put("sms_limit", JSONObject()
            .put("max_count", maxCount ?: JSONObject.NULL)
            .put("interval_ms", interval ?: JSONObject.NULL))
    }

    /**
     * `part_index` is clamped to 0..255, so -1 becomes 0 and 300 becomes 255. `parts` is clamped
     * to 1..255, so 0 becomes 1.
     */
    @Throws(JSONException::class)
    fun callbackJson(c: PendingCallback): JSONObject = JSONObject()
        .put("message_id", c.messageId)
        .put("part_index", c.partIndex.coerceIn(0, 255))
        .put("event", c.event)
        .apply {
            // The error code is passed through unbounded, unlike `delivery_status` and `parts`.
            c.errorCode?.let { put("error_code", it) }
            c.errorLabel?.takeIf { it.isNotBlank() }?.let { put("error_label", it.take(MAX_LABEL)) }
            c.deliveryStatus?.let { put("delivery_status", it.coerceIn(0, 255)) }
            c.parts?.let { put("parts", it.coerceIn(1, 255)) }
        }

    /**
     * Every callback goes into a single `callbacks` array in list order; an empty list sends an
     * empty array.
     */
    fun callbacksBody(callbacks: List<PendingCallback>): JSONObject = JSONObject().apply {
        put("callbacks", JSONArray().apply { callbacks.forEach { put(callbackJson(it)) } })
    }

    // `slot` gardé seulement s'il est dans 0..3 ; `client_id` seulement s'il
    // n'est pas vide.
    fun inboundBody(sms: InboundSms): JSONObject = JSONObject()
        .put("from", sms.from.take(MAX_INBOUND_FROM))
        .put("body", sms.body.take(MAX_INBOUND_BODY))
        .put("received_at", Instant.ofEpochMilli(sms.receivedAt).toString())
        .apply {
            // A slot of 4 or -1 leaves the key out, while slot 0 is kept.
            sms.slot?.takeIf { it in 0..3 }?.let { put("slot", it) }
            sms.clientId?.takeIf { it.isNotBlank() }?.let { put("client_id", it.take(MAX_CLIENT_ID)) }
        }

    // `dropped` : identifiants de jobs rejetés localement, bornés à MAX_DROPPED_ACK.
    fun ackBody(success: Boolean, result: String?, dropped: List<String>? = null): JSONObject =
        JSONObject().put("success", success).apply {
            // The result text is cut to 255 characters and left out when null.
            result?.let { put("result", it.take(255)) }
            // A null list omits `dropped`, while an empty list sends an empty array.
            dropped?.let { put("dropped", JSONArray(it.take(MAX_DROPPED_ACK))) }
        }

    // ---------- Analyse des réponses ----------

    data class AuthResult(
        val credentials: String,
        val deviceUuid: String?,
        val accountStatus: String?,
        val config: DeviceConfig?,
        val serverTime: ServerTime?,
        val username: String? = null
    )

    /**
     * `pendingJobs` is -1 when the server gave no usable count.
     */
    data class HeartbeatResult(
        val pendingJobs: Int,
        val commands: List<RemoteCommand>,
        val config: DeviceConfig?,
        val accountStatus: String?,
        val serverTime: ServerTime?,
    )

    /**
     * `command` is empty when the server omitted it; `messageIds` holds only non-blank ids.
     */
    data class RemoteCommand(val id: Long, val command: String, val messageIds: List<String>)

    /**
     * Each received job lands in either `jobs` or `rejected`, except entries that are not objects
     * or have no id, which appear in neither.
     */
    data class JobsResult(
        val jobs: List<OutboundMessage>,
        // Jobs reçus mais invalides.
        val rejected: List<RejectedJob>,
        val serverTime: ServerTime?,
        val accountStatus: String?,
        val commandsPending: Boolean = false,
    )

    /**
     * `unknown` lists the ids the server reported, converted to text.
     */
    data class CallbacksResult(
        val unknown: List<String>,
        val accountStatus: String? = null,
        val commandsPending: Boolean = false,
    )

    // Enveloppe JSON d'erreur renvoyée par l'API.
    data class ServerError(val code: String?, val message: String?)

    /**
     * Blank input, non-JSON text and JSON that is not an object all give a result whose two fields
     * are null.
     */
    fun parseError(text: String?): ServerError {
        if (text.isNullOrBlank()) return ServerError(null, null)
        return try {
            val o = JSONObject(text)
            ServerError(str(o, "error"), str(o, "message"))
        } catch (_: JSONException) {
            ServerError(null, null)
        }
    }

    /**
     * Credentials must contain at least one dot; "abc" or a blank value throws before any other
     * field is read.
     */
    @Throws(ProtocolException::class)
    fun parseAuth(json: JSONObject): AuthResult {
        // Session (clé d'accès du device) : `device_credentials` prioritaire,
        // `credentials` en solution de repli compatible.
        val creds = str(json, "device_credentials") ?: str(json, "credentials")
        if (creds.isNullOrBlank() || !creds.contains('.')) {
            throw ProtocolException("identifiants absents")
        }
        // The device id is read from `uuid`, falling back to `id`; a missing `device` object gives
        // null.
        val device = json.optJSONObject("device")
        return AuthResult(
            credentials = creds,
            deviceUuid = device?.let { str(it, "uuid") ?: str(it, "id") },
            accountStatus = str(json, "account_status"),
            config = json.optJSONObject("config")?.let { parseConfig(it) },
            serverTime = parseServerTime(json),
            // Nom d'utilisateur, omis s'il est vide.
            username = str(json, "username")?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Each setting goes through `int_`, so a missing key gives null and "30.7" gives 30.
     */
    fun parseConfig(o: JSONObject): DeviceConfig = DeviceConfig(
        int_(o, "poll_interval_seconds"),
        int_(o, "heartbeat_interval_seconds"),
        int_(o, "jobs_batch_size"),
        int_(o, "send_delay_ms"),
    )

    /**
     * The heartbeat reply keeps only well-formed commands; a command whose `id` is absent or not
     * numeric is skipped.
     */
    fun parseHeartbeat(json: JSONObject): HeartbeatResult {
        val cmds = mutableListOf<RemoteCommand>()
        json.optJSONArray("commands")?.let { arr ->
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                val id = long_(c, "id") ?: continue
                val payload = c.optJSONObject("payload")
                // A command without a payload or `message_ids` still gets an empty id list.
                val ids = mutableListOf<String>()
                payload?.optJSONArray("message_ids")?.let { a ->
                    for (k in 0 until a.length()) {
                        // Null and blank entries are skipped and numbers are turned into text, so
                        // 42 becomes "42".
                        if (!a.isNull(k)) a.opt(k)?.toString()?.takeIf { it.isNotBlank() }?.let(ids::add)
                    }
                }
                cmds += RemoteCommand(id, str(c, "command") ?: "", ids)
            }
        }
        return HeartbeatResult(
            // -1 = champ `pending_jobs` absent ou non numérique (différent de 0).
            pendingJobs = int_(json, "pending_jobs") ?: -1,
            commands = cmds,
            config = json.optJSONObject("config")?.let { parseConfig(it) },
            accountStatus = str(json, "account_status"),
            serverTime = parseServerTime(json),
        )
    }

    // limit borné à 1..100 ; claim ajouté seulement s'il a la forme d'un UUID.
    fun jobsPath(limit: Int, claim: String?): String {
        // The limit is clamped, so 0 becomes 1 and 500 becomes 100.
        val base = "/api/v1/device/jobs?limit=${limit.coerceIn(1, 100)}"
        // " ABCD…" is trimmed and lowercased before the check; a claim that does not match is
        // dropped silently and the base path is returned.
        val c = claim?.trim()?.lowercase(Locale.ROOT)
        return if (c != null && UUID_RE.matches(c)) "$base&claim=$c" else base
    }

    /**
     * INVALID covers structural faults, ENCRYPTED marks payloads flagged encrypted, and
     * MEDIA_INVALID marks a media field that is malformed.
     */
    enum class Reason { INVALID, ENCRYPTED, MEDIA_INVALID }
    // Job refusé localement, avec la raison du refus.
    data class RejectedJob(val id: String, val type: String, val reason: Reason)
    /**
     * Internal result of `parseJob`, which lets `parseJobs` sort each job without using exceptions
     * for control flow.
     */
    private sealed interface JobParse {
        data class Ok(val message: OutboundMessage) : JobParse
        data class Rejected(val reason: Reason) : JobParse
    }

    /**
     * A missing or non-array `jobs` field is treated as an empty batch.
     */
    fun parseJobs(json: JSONObject): JobsResult {
        val jobs = mutableListOf<OutboundMessage>()
        val rejected = mutableListOf<RejectedJob>()
        val arr = json.optJSONArray("jobs") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val j = arr.optJSONObject(i) ?: continue
            val id = str(j, "id")
            if (id.isNullOrBlank()) continue
            // Type mis en minuscules avant tout contrôle.
            val type = (str(j, "type") ?: "sms").lowercase(Locale.ROOT)
            // Any JSONException thrown while validating one job becomes an INVALID rejection, so a
            // single bad job never aborts the batch.
            val parsed = try { parseJob(j, id, type) } catch (_: JSONException) { JobParse.Rejected(Reason.INVALID) }
            when (parsed) {
                is JobParse.Ok -> jobs += parsed.message
                is JobParse.Rejected -> rejected += RejectedJob(id, type, parsed.reason)
            }
        }
        // `commands_pending` counts only when `bool` returns true; an absent or unrecognised value
        // gives false.
        return JobsResult(
            jobs = jobs,
            rejected = rejected,
            serverTime = parseServerTime(json),
            accountStatus = str(json, "account_status"),
            commandsPending = bool(json, "commands_pending") == true,
        )
    }

    // Validation d'un job ; tout défaut donne un rejet avec sa raison.
    private fun parseJob(j: JSONObject, id: String, type: String): JobParse {
        // The encryption check runs first, so an encrypted job with an unsupported type is
        // reported as ENCRYPTED.
        if (bool(j, "encrypted") == true) return JobParse.Rejected(Reason.ENCRYPTED)
        // The type has already been lowercased, so "SMS" passes here.
        if (type != "sms" && type != "mms") return JobParse.Rejected(Reason.INVALID)
        // The recipient is trimmed; a blank or missing value rejects the job.
        val to = str(j, "to")?.trim()?.takeIf { it.isNotEmpty() } ?: return JobParse.Rejected(Reason.INVALID)
        val body = str(j, "body")
        // Média : tableau d'objets, conservé sous forme sérialisée.
        val media = if (type == "mms") {
            // An explicit JSON null counts the same as an absent key.
            val m = if (j.isNull("media")) null else j.opt("media")
            val a = m as? JSONArray
            // A non-array value, such as a string, is a media error and not simply "no media".
            if (m != null && a == null) return JobParse.Rejected(Reason.MEDIA_INVALID)
            // An empty array means no media, and the body check below then applies.
            if (a == null || a.length() <= 0) null
            else if (parseMedia(a.toString()) == null) return JobParse.Rejected(Reason.MEDIA_INVALID)
            else a.toString()
        } else null
        // An SMS always needs a body, and so does an MMS without media; an empty string counts as
        // missing.
        if (media == null && body.isNullOrEmpty()) return JobParse.Rejected(Reason.INVALID)
        // Parts default to 1 and are clamped, so 0 becomes 1 and "3" becomes 3.
        val parts = (int_(j, "parts") ?: 1).coerceIn(1, 255)
        // Negative slot or subscription values become null instead of rejecting the job.
        val simSlot = int_(j, "sim_slot")?.takeIf { it >= 0 }
        val subId = int_(j, "subscription_id")?.takeIf { it >= 0 }
        // Unrecognised text such as "maybe" makes `bool` return null, which also falls back to
        // true.
        val report = bool(j, "delivery_report") ?: true // absent => true
        // Délai demandé borné à 0..MAX_DELAY_MS.
        val delayMs = int_(j, "delay_ms")?.coerceIn(0, MAX_DELAY_MS)
        // Only numeric values are read here; text that is not a number gives null.
        val sendAfterMs = long_(j, "send_after_ms") ?: long_(j, "send_after")
        // Essai serveur ; ignoré si négatif ou non numérique.
        val attempt = int_(j, "attempt")?.takeIf { it >= 0 }
        // Arguments are positional, so their order must match the OutboundMessage constructor.
        return JobParse.Ok(
            OutboundMessage(id, to, body, type, media, parts, simSlot, subId, report, delayMs, sendAfterMs, attempt)
        )
    }

    // Liste des médias : vide si rien n'est fourni, null si le JSON ou un
    // des objets est invalide.
    fun parseMedia(json: String?): List<MediaRef>? {
        // Null or blank input means no media and gives an empty list, which is not a failure.
        if (json.isNullOrBlank()) return emptyList()
        // Unparsable JSON returns null, which callers treat as invalid media.
        val arr = try { JSONArray(json) } catch (_: JSONException) { return null }
        val out = ArrayList<MediaRef>(arr.length())
        for (i in 0 until arr.length()) {
            // One element that is not an object makes the whole list invalid.
            val o = arr.optJSONObject(i) ?: return null
            val mediaId = (str(o, "id") ?: str(o, "uuid"))?.trim()
            // The id is read from `id`, falling back to `uuid`, trimmed, and must match MEDIA_ID.
            if (mediaId.isNullOrEmpty() || !MEDIA_ID.matches(mediaId)) return null
            // A missing name becomes "piece-1" for the first entry, "piece-2" for the second, and
            // so on; `size` stays null when absent or not numeric.
            out += MediaRef(
                id = mediaId,
                name = str(o, "name")?.takeIf { it.isNotBlank() } ?: "piece-${i + 1}",
                mime = str(o, "mime") ?: str(o, "mime_type") ?: "application/octet-stream",
                size = long_(o, "size"),
            )
        }
        return out
    }

    /**
     * Null entries in `unknown` are skipped and every other entry is turned into text.
     */
    fun parseCallbacksResponse(json: JSONObject): CallbacksResult {
        val unknown = mutableListOf<String>()
        json.optJSONArray("unknown")?.let { arr ->
            for (i in 0 until arr.length()) if (!arr.isNull(i)) arr.opt(i)?.toString()?.let(unknown::add)
        }
        return CallbacksResult(
            unknown = unknown,
            accountStatus = str(json, "account_status"),
            commandsPending = bool(json, "commands_pending") == true,
        )
    }

    // Heure serveur : préférer `server_time_ms` (précis), repli `server_time`.
    data class ServerTime(val epochMs: Long, val precise: Boolean)

    /**
     * A numeric `server_time_ms` wins and is marked precise.
     */
    fun parseServerTime(json: JSONObject): ServerTime? {
        long_(json, "server_time_ms")?.let { return ServerTime(it, true) }
        /**
         * Without either key, no server time is returned.
         */
        val iso = str(json, "server_time") ?: return null
        return try {
            // Text must carry an offset, such as "Z" or "+02:00"; text without one fails to parse
            // and gives null.
            ServerTime(OffsetDateTime.parse(iso).toInstant().toEpochMilli(), false)
        } catch (_: Exception) {
            null
        }
    }

    // ---------- Helpers de lecture tolérants ----------

    fun str(o: JSONObject, key: String): String? =
        if (o.has(key) && !o.isNull(key)) o.opt(key)?.toString() else null

    /**
     * `isNull` is also true for a missing key, so a missing key gives null without throwing.
     * "12.9" fails `toIntOrNull` and is read as a double, giving 12; booleans and objects give
     * null.
     */
    fun int_(o: JSONObject, key: String): Int? = when (val v = if (o.isNull(key)) null else o.opt(key)) {
        is Number -> v.toInt()
        is String -> v.trim().toIntOrNull() ?: v.trim().toDoubleOrNull()?.toInt()
        else -> null
    }

    /**
     * Same rules as `int_` at Long width, so "1.5e3" gives 1500.
     */
    fun long_(o: JSONObject, key: String): Long? = when (val v = if (o.isNull(key)) null else o.opt(key)) {
        is Number -> v.toLong()
        is String -> v.trim().toLongOrNull() ?: v.trim().toDoubleOrNull()?.toLong()
        else -> null
    }

    /**
     * Numbers count as true when they are non-zero, so 2 gives true. Text is compared
     * case-insensitively, so "TRUE" is true, an empty string is false and "maybe" gives null.
     */
    fun bool(o: JSONObject, key: String): Boolean? = when (val v = if (o.isNull(key)) null else o.opt(key)) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> when (v.trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes" -> true
            "0", "false", "no", "" -> false
            else -> null
        }
        else -> null
    }
}
