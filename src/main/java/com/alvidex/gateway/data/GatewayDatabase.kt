package com.alvidex.gateway.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.database.sqlite.transaction
import java.util.UUID

/**
 * The gateway's local store (schema at version 3):
 *
 *  - [TABLE_OUTBOUND]: submitted messages, from `pending` through `done`.
 *  - [TABLE_CALLBACKS]: events destined for the server, queued until cleared.
 *  - [TABLE_INBOUND]: received SMS waiting to be removed from the spool.
 *
 * v2 added `inbound.client_id`; v3 adds `outbound.attempt` (see [OutboundMessage.attempt]).
 */
class GatewayDatabase private constructor(
    context: Context,
) : SQLiteOpenHelper(context, NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_OUTBOUND (
                id              TEXT PRIMARY KEY,
                to_number       TEXT NOT NULL,
                body            TEXT,
                type            TEXT NOT NULL DEFAULT 'sms',
                media           TEXT,
                parts           INTEGER NOT NULL DEFAULT 1,
                sim_slot        INTEGER,
                subscription_id INTEGER,
                delivery_report INTEGER NOT NULL DEFAULT 1,
                delay_ms        INTEGER,
                send_after      INTEGER,
                status          TEXT NOT NULL DEFAULT 'pending',
                parts_sent      INTEGER NOT NULL DEFAULT 0,
                parts_failed    INTEGER NOT NULL DEFAULT 0,
                parts_delivered INTEGER NOT NULL DEFAULT 0,
                created_at      INTEGER NOT NULL,
                sending_since   INTEGER,
                sending_elapsed INTEGER,
                sending_boot    INTEGER,
                attempt         INTEGER
            )
            """.trimIndent(),
        )
        db.execSQL(
            "CREATE INDEX idx_outbound_due ON $TABLE_OUTBOUND (status, send_after)",
        )
        db.execSQL(
            """
            CREATE TABLE $TABLE_CALLBACKS (
                row_id          INTEGER PRIMARY KEY AUTOINCREMENT,
                message_id      TEXT NOT NULL,
                part_index      INTEGER NOT NULL DEFAULT 0,
                event           TEXT NOT NULL,
                error_code      INTEGER,
                error_label     TEXT,
                delivery_status INTEGER,
                parts           INTEGER,
                created_at      INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE $TABLE_INBOUND (
                row_id      INTEGER PRIMARY KEY AUTOINCREMENT,
                from_number TEXT NOT NULL,
                body        TEXT NOT NULL,
                slot        INTEGER,
                received_at INTEGER NOT NULL,
                attempts    INTEGER NOT NULL DEFAULT 0,
                client_id   TEXT
            )
            """.trimIndent(),
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE $TABLE_INBOUND ADD COLUMN client_id TEXT")
            // Rows already sitting in the spool get an id now.
            db.execSQL(
                "UPDATE $TABLE_INBOUND SET client_id = lower(hex(randomblob(16))) " +
                    "WHERE client_id IS NULL",
            )
        }
        if (oldVersion < 3) {
            // Nullable: rows queued before v3 have no attempt.
            db.execSQL("ALTER TABLE $TABLE_OUTBOUND ADD COLUMN attempt INTEGER")
        }
    }

    // ---- Outbound messages ----

    /**
     * Records a freshly submitted message as `pending`, unless an entry with this id already
     * exists.
     *
     * A duplicate of an existing row is a no-op, with one exception: a `done` row is stored
     * again as `pending` (replacing the old row) when [AttemptGuard.requeueDone] accepts the
     * incoming [OutboundMessage.attempt] against the stored one.
     *
     * @return true when the row was written; false when the existing row stands.
     */
    fun storeOutbound(job: OutboundMessage, nowWall: Long = System.currentTimeMillis()): Boolean =
        writableDatabase.transaction {
            val existing = rawQuery(
                "SELECT status, attempt FROM $TABLE_OUTBOUND WHERE id = ?",
                arrayOf(job.id),
            ).use { c ->
                if (c.moveToFirst()) {
                    // getInt on a NULL column returns 0, so the null check keeps "no attempt"
                    // distinct from attempt 0 for AttemptGuard.
                    val attempt = if (c.isNull(1)) null else c.getInt(1)
                    c.getString(0) to attempt
                } else null
            }
            val (status, storedAttempt) = existing ?: (null to null)
            // A `done` row is the only status that can be replaced; pending, claimed and sending
            // rows with the same id are never overwritten, so a resubmission cannot disturb a
            // message already in flight.
            val requeue = status == STATUS_DONE &&
                AttemptGuard.requeueDone(storedAttempt, job.attempt)
            if (status == null || requeue) {
                // CONFLICT_REPLACE lets the requeue path overwrite the old `done` row under the
                // same primary key; in the fresh-insert path no row exists, so it acts as a plain
                // insert.
                insertWithOnConflict(
                    TABLE_OUTBOUND,
                    null,
                    ContentValues().apply {
                        put("id", job.id)
                        put("to_number", job.to)
                        put("body", job.body)
                        put("type", job.type)
                        put("media", job.mediaJson)
                        // A stored part count of at least 1 keeps the completion test in
                        // recordPart reachable; with 0, a single part result would already satisfy
                        // `sent + failed >= 0`.
                        put("parts", job.parts.coerceAtLeast(1))
                        put("sim_slot", job.simSlot)
                        put("subscription_id", job.subscriptionId)
                        put("delivery_report", if (job.deliveryReport) 1 else 0)
                        put("delay_ms", job.delayMs)
                        put("send_after", job.sendAfter)
                        put("status", STATUS_PENDING)
                        // Counters and clocks are reset explicitly because a requeued row replaces
                        // a `done` row whose counts would otherwise carry over.
                        put("parts_sent", 0)
                        put("parts_failed", 0)
                        put("parts_delivered", 0)
                        put("created_at", nowWall)
                        putNull("sending_since")
                        putNull("sending_elapsed")
                        putNull("sending_boot")
                        // ContentValues.put has no overload for a nullable Int, so the null case
                        // goes through putNull.
                        if (job.attempt == null) putNull("attempt") else put("attempt", job.attempt)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
                true
            } else false
        }

    /**
     * Batch form: shares one transaction across the batch.
     *
     * @return how many messages were written.
     */
    fun storeOutboundBatch(
        jobs: List<OutboundMessage>,
        nowWall: Long = System.currentTimeMillis(),
    ): Int =
        if (jobs.isEmpty()) 0 else writableDatabase.transaction {
            // Each storeOutbound opens its own transaction; nested inside this one they join the
            // outer transaction, so the whole batch commits or rolls back together. count tallies
            // only the rows actually written.
            jobs.count { storeOutbound(it, nowWall) }
        }

    /** Up to [limit] `pending` messages, due first (their `send_after` having passed or still ahead — caller decides). */
    fun pendingOutbound(limit: Int = 500): List<OutboundMessage> {
        val out = mutableListOf<OutboundMessage>()
        readableDatabase.query(
            TABLE_OUTBOUND,
            null,
            "status = ?",
            arrayOf(STATUS_PENDING),
            null,
            null,
            "COALESCE(send_after, 0) ASC, created_at ASC, rowid ASC",
            limit.toString(),
        ).use { c -> while (c.moveToNext()) out += c.toOutbound() }
        return out
    }

    /** The stored status of [id], or null when there is no such row. */
    fun statusOf(id: String): String? =
        readableDatabase.rawQuery(
            "SELECT status FROM $TABLE_OUTBOUND WHERE id = ?",
            arrayOf(id),
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null }

    /**
     * Moves [id] from `pending` to `claimed`.
     *
     * @return true when this call made the claim; false when the row was not pending.
     */
    fun claim(id: String): Boolean =
        writableDatabase.update(
            TABLE_OUTBOUND,
            ContentValues().apply { put("status", STATUS_CLAIMED) },
            "id = ? AND status = ?",
            arrayOf(id, STATUS_PENDING),
        ) == 1

    /**
     * Returns every `claimed` row whose id is not in [inProgress] to `pending`, in one
     * transaction.
     *
     * @return the number of rows released.
     */
    fun releaseClaims(inProgress: Set<String>): Int =
        writableDatabase.transaction {
            val claimedIds = rawQuery(
                "SELECT id FROM $TABLE_OUTBOUND WHERE status = ?",
                arrayOf(STATUS_CLAIMED),
            ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
            var released = 0
            for (id in claimedIds) {
                if (id in inProgress) continue
                // The status condition is repeated in the update so a row moved on since the
                // select (to sending, done or deleted) is not pulled back to pending; such a row
                // adds 0 to the count.
                released += update(
                    TABLE_OUTBOUND,
                    ContentValues().apply { put("status", STATUS_PENDING) },
                    "id = ? AND status = ?",
                    arrayOf(id, STATUS_CLAIMED),
                )
            }
            released
        }

    private fun Cursor.toOutbound() =
        OutboundMessage(
            id = getString(getColumnIndexOrThrow("id")),
            to = getString(getColumnIndexOrThrow("to_number")),
            body = getString(getColumnIndexOrThrow("body")),
            type = getString(getColumnIndexOrThrow("type")),
            mediaJson = getString(getColumnIndexOrThrow("media")),
            parts = getInt(getColumnIndexOrThrow("parts")),
            simSlot = intOrNull("sim_slot"),
            subscriptionId = intOrNull("subscription_id"),
            deliveryReport = getInt(getColumnIndexOrThrow("delivery_report")) == 1,
            delayMs = intOrNull("delay_ms"),
            sendAfter = longOrNull("send_after"),
            attempt = intOrNull("attempt"),
        )

    /**
     * Records dispatch of the message: settled part count, clocks to arm the timeout with, and the
     * `sending` callback — in one transaction, so a row can never enter `sending` without its
     * callback. Only `claimed` transitions; any other row is left untouched.
     *
     * @return true when the row was moved to `sending` here; false otherwise.
     */
    fun beginSending(
        id: String,
        parts: Int,
        wall: Long,
        elapsed: Long,
        boot: Int?,
        nowWall: Long = System.currentTimeMillis(),
    ): Boolean {
        // Same floor as storeOutbound, so the completion test in recordPart can always be met.
        val partCount = parts.coerceAtLeast(1)
        return writableDatabase.transaction {
            // Only a row still `claimed` moves; a second call for the same id, or one for a
            // released or finished row, updates nothing and queues no callback.
            val ok = update(
                TABLE_OUTBOUND,
                ContentValues().apply {
                    put("status", STATUS_SENDING)
                    put("parts", partCount)
                    put("sending_since", wall)
                    put("sending_elapsed", elapsed)
                    // A null boot is stored as NULL, which sendingRows reports back as null.
                    put("sending_boot", boot)
                },
                "id = ? AND status = ?",
                arrayOf(id, STATUS_CLAIMED),
            ) == 1
            if (ok) {
                enqueueCallback(
                    PendingCallback(
                        messageId = id,
                        partIndex = 0,
                        event = "sending",
                        parts = partCount,
                    ),
                    nowWall,
                )
            }
            ok
        }
    }

    /**
     * A locally decided finish: marks [id] `done` if its status is one of [statuses], and queues
     * [callback] in the same transaction.
     *
     * @return true when the row was finished here.
     */
    fun finishLocally(
        id: String,
        callback: PendingCallback,
        statuses: Collection<String>,
        nowWall: Long = System.currentTimeMillis(),
    ): Boolean {
        // An empty IN list would be invalid SQL, so an empty set finishes nothing.
        if (statuses.isEmpty()) return false
        return writableDatabase.transaction {
            val placeholders = statuses.joinToString(",") { "?" }
            // Matching on status in the update makes the finish a compare-and-set: when two paths
            // race to finish the same row, only one sees an update count of 1 and queues its
            // callback.
            val claimed = update(
                TABLE_OUTBOUND,
                ContentValues().apply { put("status", STATUS_DONE) },
                "id = ? AND status IN ($placeholders)",
                arrayOf(id, *statuses.toTypedArray()),
            ) == 1
            if (claimed) enqueueCallback(callback, nowWall)
            claimed
        }
    }

    /** Marks [id] done, whatever its current status. */
    fun markDone(id: String) {
        writableDatabase.update(
            TABLE_OUTBOUND,
            ContentValues().apply { put("status", STATUS_DONE) },
            "id = ?",
            arrayOf(id),
        )
    }

    /**
     * Counts one part result. The increment and the completion test run in one transaction, so
     * the row is closed once `parts_sent + parts_failed` reaches the part count.
     *
     * Already-`done` rows are left untouched.
     */
    fun recordPart(id: String, failed: Boolean): PartOutcome =
        writableDatabase.transaction {
            val column = if (failed) "parts_failed" else "parts_sent"
            // The column name comes from the fixed pair above, never from input, so interpolating
            // it into the SQL is bounded to those two values.
            execSQL(
                "UPDATE $TABLE_OUTBOUND SET $column = $column + 1 " +
                    "WHERE id = ? AND status != ?",
                arrayOf(id, STATUS_DONE),
            )
            // This default is returned when the row is missing: not complete, with anyFailed
            // reflecting only this call.
            var outcome = PartOutcome(complete = false, anyFailed = failed, type = null)
            rawQuery(
                "SELECT parts, parts_sent, parts_failed, status, type " +
                    "FROM $TABLE_OUTBOUND WHERE id = ?",
                arrayOf(id),
            ).use { c ->
                if (c.moveToFirst()) {
                    val total = c.getInt(0)
                    val sent = c.getInt(1)
                    val failedSoFar = c.getInt(2)
                    outcome = PartOutcome(
                        complete = c.getString(3) != STATUS_DONE && sent + failedSoFar >= total,
                        anyFailed = failedSoFar > 0,
                        type = c.getString(4),
                    )
                }
            }
            if (outcome.complete) {
                // Only completion closes the row.
                execSQL(
                    "UPDATE $TABLE_OUTBOUND SET status = ? WHERE id = ?",
                    arrayOf(STATUS_DONE, id),
                )
            }
            outcome
        }

    /**
     * Records one delivery report and reports whether the delivered count now equals the
     * submitted part count.
     */
    fun recordDelivered(id: String): Boolean =
        writableDatabase.transaction {
            // Unlike recordPart, this counts reports on rows in any status, including `done`.
            execSQL(
                "UPDATE $TABLE_OUTBOUND SET parts_delivered = parts_delivered + 1 " +
                    "WHERE id = ?",
                arrayOf(id),
            )
            rawQuery(
                "SELECT parts, parts_delivered " +
                    "FROM $TABLE_OUTBOUND WHERE id = ?",
                arrayOf(id),
            ).use { c ->
                c.moveToFirst() && c.getInt(1) == c.getInt(0)
            }
        }

    /** Every row currently in `sending`, with the clocks it was armed with. */
    fun sendingRows(): List<SendingRow> = buildList {
        readableDatabase.query(
            TABLE_OUTBOUND,
            arrayOf("id", "type", "sending_elapsed", "sending_boot"),
            "status = ?",
            arrayOf(STATUS_SENDING),
            null,
            null,
            null,
        ).use { c ->
            while (c.moveToNext()) add(
                SendingRow(
                    c.getString(0),
                    c.getString(1),
                    if (c.isNull(2)) null else c.getLong(2),
                    if (c.isNull(3)) null else c.getInt(3),
                ),
            )
        }
    }

    data class PartOutcome(
        val complete: Boolean,
        val anyFailed: Boolean,
        /** The row's message type; null when the row is missing. */
        val type: String?,
    )

    /** Drops `done` messages created more than [olderThanMillis] before [nowWall]. */
    fun purgeCompleted(olderThanMillis: Long, nowWall: Long = System.currentTimeMillis()): Int =
        writableDatabase.delete(
            TABLE_OUTBOUND,
            "status = ? AND created_at < ?",
            arrayOf(STATUS_DONE, (nowWall - olderThanMillis).toString()),
        )

    // ---- Outbox ----

    /**
     * Deletes the `pending` rows among [ids], atomically enqueueing their callbacks when
     * [callbackFor] is supplied. Rows in any other state stay.
     *
     * @return the ids that were actually removed.
     */
    fun dropPending(
        ids: Collection<String>,
        callbackFor: ((String) -> PendingCallback)? = null,
    ): List<String> {
        if (ids.isEmpty()) return emptyList()
        val removed = mutableListOf<String>()
        writableDatabase.transaction {
            // distinct() keeps a repeated id from being processed twice; the second delete would
            // find nothing anyway, but this avoids the extra statement.
            for (id in ids.distinct()) {
                // The status filter leaves claimed, sending and done rows in place, so a message
                // already taken by the executor is not dropped under it.
                val n = delete(TABLE_OUTBOUND, "status = ? AND id = ?", arrayOf(STATUS_PENDING, id))
                if (n > 0) {
                    removed += id
                    callbackFor?.let { enqueueCallback(it(id)) }
                }
            }
        }
        return removed
    }

    /**
     * Deletes every `pending` row (and `claimed` ones when [includeClaimed]) in one transaction,
     * enqueueing a callback for each when [callbackFor] is supplied.
     *
     * @return the removed ids, oldest first.
     */
    fun takeAllPending(
        includeClaimed: Boolean = false,
        callbackFor: ((String) -> PendingCallback)? = null,
    ): List<String> {
        val statuses = buildList {
            add(STATUS_PENDING)
            if (includeClaimed) add(STATUS_CLAIMED)
        }.distinct().toTypedArray()
        val placeholders = statuses.joinToString(",") { "?" }
        val ids = mutableListOf<String>()
        writableDatabase.transaction {
            // The ids are read before the delete in the same transaction, so the returned list and
            // the callbacks match exactly the rows removed.
            query(
                TABLE_OUTBOUND,
                arrayOf("id"),
                "status IN ($placeholders)",
                statuses,
                null,
                null,
                "COALESCE(send_after, 0) ASC, created_at ASC, rowid ASC",
            ).use { cursor -> while (cursor.moveToNext()) ids += cursor.getString(0) }
            delete(TABLE_OUTBOUND, "status IN ($placeholders)", statuses)
            callbackFor?.let { factory -> ids.forEach { enqueueCallback(factory(it)) } }
        }
        return ids
    }

    /** Deletes the outbound rows [ids], whatever their status. */
    fun forget(ids: Collection<String>) {
        // Chunks of 200 keep each IN list well below SQLite's limit on bound parameters; the
        // chunks run as separate statements, not one transaction.
        ids.chunked(200).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            writableDatabase.delete(TABLE_OUTBOUND, "id IN ($placeholders)", chunk.toTypedArray())
        }
    }

    fun countActiveOutbound(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM $TABLE_OUTBOUND WHERE status != ?",
        arrayOf(STATUS_DONE),
    ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /** Rows still awaiting the local executor. */
    fun countPending(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM $TABLE_OUTBOUND WHERE status = ?",
        arrayOf(STATUS_PENDING),
    ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /** Rows that are claimed or sending. */
    fun countInFlight(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM $TABLE_OUTBOUND WHERE status IN (?, ?)",
        arrayOf(STATUS_CLAIMED, STATUS_SENDING),
    ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    // ---- Callbacks ----

    fun enqueueCallback(callback: PendingCallback, nowWall: Long = System.currentTimeMillis()) {
        val values = ContentValues().apply {
            put("message_id", callback.messageId)
            put("part_index", callback.partIndex)
            put("event", callback.event)
            put("error_code", callback.errorCode)
            put("error_label", callback.errorLabel)
            put("delivery_status", callback.deliveryStatus)
            put("parts", callback.parts)
            put("created_at", nowWall)
        }
        writableDatabase.insert(TABLE_CALLBACKS, null, values)
    }

    /** A batch of up to [limit] queued callbacks, oldest first. */
    fun pendingCallbacks(limit: Int = 200): List<PendingCallback> = buildList {
        readableDatabase.query(
            TABLE_CALLBACKS, null, null, null, null, null, "row_id ASC", limit.toString(),
        ).use { c ->
            while (c.moveToNext()) add(
                PendingCallback(
                    rowId = c.getLong(c.getColumnIndexOrThrow("row_id")),
                    messageId = c.getString(c.getColumnIndexOrThrow("message_id")),
                    partIndex = c.getInt(c.getColumnIndexOrThrow("part_index")),
                    event = c.getString(c.getColumnIndexOrThrow("event")),
                    errorCode = c.intOrNull("error_code"),
                    errorLabel = c.getString(c.getColumnIndexOrThrow("error_label")),
                    deliveryStatus = c.intOrNull("delivery_status"),
                    parts = c.intOrNull("parts"),
                ),
            )
        }
    }

    fun clearCallbacks(rowIds: Collection<Long>) {
        // Same 200-id chunking as forget. Only the given row ids are removed, so callbacks queued
        // after a batch was read survive the clear.
        rowIds.chunked(200).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            writableDatabase.delete(
                TABLE_CALLBACKS,
                "row_id IN ($placeholders)",
                chunk.map { it.toString() }.toTypedArray(),
            )
        }
    }

    fun countPendingCallbacks(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM $TABLE_CALLBACKS",
        null,
    ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    // ---- Inbound spool ----

    fun enqueueInbound(sms: InboundSms) {
        val values = ContentValues().apply {
            put("from_number", sms.from)
            put("body", sms.body)
            put("slot", sms.slot)
            put("received_at", sms.receivedAt)
            // A supplied client id is kept; otherwise one is minted here, once, at storage.
            put("client_id", sms.clientId ?: UUID.randomUUID().toString())
        }
        writableDatabase.insert(TABLE_INBOUND, null, values)
    }

    fun pendingInbound(limit: Int = 50): List<InboundSms> = buildList {
        readableDatabase.query(
            TABLE_INBOUND, null, null, null, null, null, "row_id ASC", limit.toString(),
        ).use { c ->
            while (c.moveToNext()) add(
                InboundSms(
                    rowId = c.getLong(c.getColumnIndexOrThrow("row_id")),
                    from = c.getString(c.getColumnIndexOrThrow("from_number")),
                    body = c.getString(c.getColumnIndexOrThrow("body")),
                    slot = c.intOrNull("slot"),
                    receivedAt = c.getLong(c.getColumnIndexOrThrow("received_at")),
                    clientId = c.getString(c.getColumnIndexOrThrow("client_id")),
                ),
            )
        }
    }

    /** Removes one message from the spool. */
    fun deleteInbound(rowId: Long) {
        writableDatabase.delete(TABLE_INBOUND, "row_id = ?", arrayOf(rowId.toString()))
    }

    /** Bounds the spool; the inbound counterpart of [purgeCompleted]. Drops messages received
     *  more than [olderThanMillis] before [nowWall]. */
    fun purgeInbound(olderThanMillis: Long, nowWall: Long = System.currentTimeMillis()): Int =
        writableDatabase.delete(
            TABLE_INBOUND,
            "received_at < ?",
            arrayOf((nowWall - olderThanMillis).toString()),
        )

    // ---- Reset / retention ----

    fun wipeAll() {
        // All three tables are cleared in one transaction, so a failure leaves the store unchanged
        // rather than partly wiped.
        writableDatabase.transaction {
            delete(TABLE_OUTBOUND, null, null)
            delete(TABLE_CALLBACKS, null, null)
            delete(TABLE_INBOUND, null, null)
        }
    }

    companion object {
        const val NAME = "passerelle.db"

        private const val CHUNK = 200

        // v3: outbound.attempt (NULL on rows queued before the column existed).
        // v2: inbound.client_id; rows queued before it are backfilled at upgrade.
        private const val VERSION = 3

        const val TABLE_OUTBOUND = "outbound"
        const val TABLE_CALLBACKS = "callbacks"
        const val TABLE_INBOUND = "inbound"

        const val STATUS_PENDING = "pending"

        /** Claimed for sending, but not yet dispatched. */
        const val STATUS_CLAIMED = "claimed"

        /** Dispatched; part results are being counted. */
        const val STATUS_SENDING = "sending"
        const val STATUS_DONE = "done"

        @Volatile
        private var instance: GatewayDatabase? = null

        fun get(context: Context): GatewayDatabase = instance ?: synchronized(this) {
            // Double-checked locking on the volatile field creates one helper per process. The
            // application context is held so no activity is kept alive by the singleton.
            instance ?: GatewayDatabase(context.applicationContext).also { instance = it }
        }
    }
}

// Helpers de lecture tolérants aux colonnes NULL.
private fun Cursor.intOrNull(column: String): Int? {
    // The lookup throws when the column is absent; only a SQL NULL value maps to null.
    val idx = getColumnIndexOrThrow(column)
    return if (isNull(idx)) null else getInt(idx)
}

private fun Cursor.longOrNull(column: String): Long? {
    val idx = getColumnIndexOrThrow(column)
    return if (isNull(idx)) null else getLong(idx)
}
