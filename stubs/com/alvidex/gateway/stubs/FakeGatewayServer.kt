package com.alvidex.gateway.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN for the gateway server, not part of the app: the real server commands other machines
 * and is not rebuilt. This one serves, on 127.0.0.1 and a free port, the endpoints that
 * net/ApiClient.kt calls, with the field names that net/Protocol.kt writes and reads, from its own
 * in-memory state. The start and the tests feed it (accounts and their status, jobs, commands,
 * media) and read back what the phone sent (callbacks, inbound SMS, SIM lists, acknowledgements,
 * telemetry). Point the app at it with the system property gateway.server.url = [url].
 */
class FakeGatewayServer : AutoCloseable {

    class Account(val username: String, val password: String, var status: String) {
        val deviceUuid: String = UUID.randomUUID().toString()
        /** Credentials of the enrolled device; null once unenrolled. */
        var credentials: String? = null
        val queue = ArrayList<JSONObject>()
        val handedOut = HashSet<String>()
        val claims = HashMap<String, List<JSONObject>>()
        val commands = LinkedHashMap<Long, JSONObject>()
    }

    class Media(val data: ByteArray, val contentType: String)

    private val lock = Any()
    private val accounts = HashMap<String, Account>()
    private val media = HashMap<String, Media>()
    private val ids = AtomicLong(1)

    /** Settings sent with every sign-in and heartbeat (Protocol.parseConfig names). */
    val config: JSONObject = JSONObject()
        .put("poll_interval_seconds", 30)
        .put("heartbeat_interval_seconds", 60)
        .put("jobs_batch_size", 20)
        .put("send_delay_ms", 0)

    /** While true, every request gets 503, as from a server that is down. */
    @Volatile var down = false

    val callbacks = CopyOnWriteArrayList<JSONObject>()
    val inbound = CopyOnWriteArrayList<JSONObject>()
    val simLists = CopyOnWriteArrayList<JSONArray>()
    val telemetry = CopyOnWriteArrayList<JSONObject>()
    /** Command id -> acknowledgement body. */
    val acks = CopyOnWriteArrayList<Pair<Long, JSONObject>>()

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            start()
        }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    // ---- the other side: feeding and reading back ----

    fun createAccount(username: String, password: String, status: String = "approved"): Account = synchronized(lock) {
        Account(username, password, status).also { accounts[username] = it }
    }

    fun setStatus(username: String, status: String) = synchronized(lock) { account(username).status = status }

    fun status(username: String): String? = synchronized(lock) { accounts[username]?.status }

    fun isEnrolled(username: String): Boolean = synchronized(lock) { accounts[username]?.credentials != null }

    /** Queues an SMS job for the account's phone; returns the job id. */
    fun queueSms(username: String, to: String, body: String, deliveryReport: Boolean = true): String =
        queueJob(username, JSONObject().put("type", "sms").put("to", to).put("body", body)
            .put("delivery_report", deliveryReport))

    /** Queues an MMS job whose attachments are media stored with [storeMedia]. */
    fun queueMms(username: String, to: String, body: String?, mediaIds: List<String>): String {
        val parts = JSONArray()
        synchronized(lock) {
            for (id in mediaIds) {
                val m = media.getValue(id)
                parts.put(JSONObject().put("id", id).put("mime", m.contentType).put("size", m.data.size))
            }
        }
        return queueJob(username, JSONObject().put("type", "mms").put("to", to).put("body", body ?: JSONObject.NULL)
            .put("media", parts))
    }

    fun queueJob(username: String, job: JSONObject): String = synchronized(lock) {
        val id = job.optString("id").ifEmpty { UUID.randomUUID().toString() }
        account(username).queue += job.put("id", id)
        id
    }

    /** Queues a command for the next heartbeat; returns its id. */
    fun queueCommand(username: String, command: String, messageIds: List<String> = emptyList()): Long = synchronized(lock) {
        val id = ids.getAndIncrement()
        account(username).commands[id] = JSONObject().put("id", id).put("command", command)
            .put("payload", JSONObject().put("message_ids", JSONArray(messageIds)))
        id
    }

    fun pendingCommands(username: String): Int = synchronized(lock) { account(username).commands.size }

    /** Stores an attachment; returns its media id. */
    fun storeMedia(data: ByteArray, contentType: String): String = synchronized(lock) {
        UUID.randomUUID().toString().also { media[it] = Media(data, contentType) }
    }

    fun callbackEvents(messageId: String): List<String> =
        callbacks.filter { it.optString("message_id") == messageId }.map { it.optString("event") }

    // ---- HTTP ----

    private fun account(username: String) = accounts[username] ?: error("no account $username")

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            if (down) 503 to JSONObject().put("error", "server_error")
            else synchronized(lock) { route(exchange) }
        } catch (e: Exception) {
            500 to JSONObject().put("error", "server_error").put("message", e.toString())
        }
        when (body) {
            is Media -> send(exchange, status, body.data, body.contentType)
            else -> send(exchange, status, body.toString().toByteArray(), "application/json")
        }
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun refuse(status: Int, code: String) = status to JSONObject().put("error", code)

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (method == "POST" && path == "/api/v1/phone/register") return register(json)
        if (method == "POST" && path == "/api/v1/phone/login") return login(json)
        if (!path.startsWith("/api/v1/device/")) return refuse(404, "not_found")

        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = accounts.values.firstOrNull { it.credentials != null && it.credentials == token }
            ?: return refuse(401, "unauthorized")
        val route = path.removePrefix("/api/v1/device/")
        return when {
            method == "POST" && route == "heartbeat" -> {
                telemetry += json
                200 to withStatus(account)
                    .put("pending_jobs", account.queue.size)
                    .put("commands", JSONArray(account.commands.values.toList()))
                    .put("config", config)
            }
            method == "GET" && route == "jobs" -> jobs(account, query(exchange))
            method == "POST" && route == "callbacks" -> {
                val list = json.optJSONArray("callbacks") ?: JSONArray()
                val unknown = JSONArray()
                for (i in 0 until list.length()) {
                    val callback = list.getJSONObject(i)
                    callbacks += callback
                    val id = callback.optString("message_id")
                    if (id !in account.handedOut) unknown.put(id)
                }
                200 to withStatus(account).put("unknown", unknown)
            }
            method == "POST" && route == "inbound" -> { inbound += json; 200 to JSONObject() }
            method == "POST" && route == "sims" -> { simLists += json.getJSONArray("sims"); 200 to JSONObject() }
            method == "POST" && route == "unenroll" -> { account.credentials = null; 200 to JSONObject() }
            method == "POST" && route.startsWith("commands/") && route.endsWith("/ack") -> {
                val id = route.removePrefix("commands/").removeSuffix("/ack").toLongOrNull()
                if (id == null || account.commands.remove(id) == null) return refuse(404, "not_found")
                acks += id to json
                200 to JSONObject()
            }
            method == "GET" && route.startsWith("media/") ->
                media[route.removePrefix("media/")]?.let { 200 to it } ?: refuse(404, "not_found")
            else -> refuse(404, "not_found")
        }
    }

    private fun register(json: JSONObject): Pair<Int, Any> {
        val username = json.optString("username")
        val password = json.optString("password")
        if (!Regex("^[A-Za-z0-9_.-]{3,32}$").matches(username)) return refuse(422, "invalid_username")
        if (password.length !in 6..72) return refuse(422, "weak_password")
        if (username in accounts) return refuse(409, "username_taken")
        return enrol(createAccount(username, password, "pending"))
    }

    private fun login(json: JSONObject): Pair<Int, Any> {
        val account = accounts[json.optString("username")]
        if (account == null || account.password != json.optString("password")) return refuse(401, "invalid_credentials")
        return enrol(account)
    }

    /** A sign-in enrols this phone: earlier credentials of the account stop working. */
    private fun enrol(account: Account): Pair<Int, Any> {
        account.credentials = account.deviceUuid + "." + UUID.randomUUID().toString().replace("-", "")
        return 200 to withStatus(account)
            .put("device_credentials", account.credentials)
            .put("device", JSONObject().put("uuid", account.deviceUuid))
            .put("config", config)
            .put("username", account.username)
    }

    private fun jobs(account: Account, query: Map<String, String>): Pair<Int, Any> {
        val limit = query["limit"]?.toIntOrNull() ?: 20
        val claim = query["claim"]
        // The same claim id gets the same batch again (a replay after an interrupted reception).
        val batch = claim?.let { account.claims[it] } ?: buildList {
            while (size < limit && account.queue.isNotEmpty()) add(account.queue.removeAt(0))
        }.also { list ->
            list.forEach { account.handedOut += it.getString("id") }
            if (claim != null) account.claims[claim] = list
        }
        return 200 to withStatus(account).put("jobs", JSONArray(batch))
    }

    private fun withStatus(account: Account): JSONObject =
        JSONObject().put("account_status", account.status).put("server_time_ms", System.currentTimeMillis())

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }
}
