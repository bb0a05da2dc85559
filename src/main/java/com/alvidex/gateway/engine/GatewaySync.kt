package com.alvidex.gateway.engine

import android.content.Context
import android.util.Log
import com.alvidex.gateway.data.AccountStatus
import com.alvidex.gateway.data.GatewayDatabase
import com.alvidex.gateway.data.OutboundMessage
import com.alvidex.gateway.data.PendingCallback
import com.alvidex.gateway.data.Session
import com.alvidex.gateway.device.DeviceInfo
import com.alvidex.gateway.mms.MmsResultCodes
import com.alvidex.gateway.net.ApiClient
import com.alvidex.gateway.net.ApiException
import com.alvidex.gateway.net.Protocol
import com.alvidex.gateway.sms.SmsResultCodes
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Orchestration of talk with the server: heartbeat, job claims, callback and
 * inbound flush, sign-out.
 *
 *  - [lock] serializes every exchange that acts on the local queue.
 *  - [isClosing] is set while a user sign-out is in progress.
 */
object GatewaySync {

    /** Default number of callback batches sent by one flush. */
    private const val MAX_BATCHES_PER_FLUSH = 10

    /** Batch ceiling for the final callback flush inside [logout]. */
    private const val MAX_BATCHES_LOGOUT = 500

    /** How long [logout] waits for in-flight work to settle before tearing down. */
    private const val LOGOUT_SETTLE_MS = 15_000L

    private const val TAG = "GatewaySync"

    @Volatile
    private var isClosing = false

    /** True while a user sign-out is in progress. */
    fun isClosing(): Boolean = isClosing

    /** Serializes the exchanges on the queue. */
    private val lock = Any()

    /**
     * Separate from [lock]: serializes job claims. When both are needed it is
     * taken first, then [lock].
     */
    private val claimLock = Any()

    /** Runs [block] only while a session exists, returns null otherwise. */
    fun <T> whileSignedIn(context: Context, block: () -> T): T? = synchronized(lock) {
        if (!Session.get(context).signedIn) null else block()
    }

    fun api(context: Context): ApiClient = ApiClient(Session.get(context).credentials)

    /**
     * Result of a claim: the raw server response and the number of messages
     * actually added to the file.
     */
    class ClaimOutcome(val result: Protocol.JobsResult, val added: Int)

    /**
     * Claims jobs from the server under a claim id persisted in the session, so
     * that an interrupted reception can be replayed under the same id.
     *
     * Returns null outside a session, or when [replayOnly] is set and no claim
     * is outstanding.
     */
    fun claimJobs(
        context: Context,
        limit: Int,
        replayOnly: Boolean = false,
        onResponse: (Protocol.JobsResult) -> Unit = {},
    ): ClaimOutcome? = synchronized(claimLock) {
        val session = Session.get(context)
        val outstanding = session.jobsClaimId
        if (replayOnly && outstanding == null) return@synchronized null
        // The id is persisted before the request is sent, so a crash between the server answering
        // and the jobs being stored leaves the same id to replay rather than a lost claim.
        val claimId = outstanding ?: UUID.randomUUID().toString().also { session.jobsClaimId = it }
        val requestedAt = System.currentTimeMillis()
        val api = api(context)
        val result = api.jobs(limit.coerceAtLeast(1), claimId)
        val receivedAt = System.currentTimeMillis()
        // Only a precise server time is used to adjust the clock offset.
        if (result.serverTime?.precise == true) {
            session.clockOffsetMs = ClockSync.offset(
                result.serverTime, requestedAt, receivedAt, session.clockOffsetMs,
            )
        }
        onResponse(result)
        // The network call runs under claimLock only; lock is taken just for the local write,
        // keeping the order claimLock then lock and never the reverse.
        whileSignedIn(context) {
            handBackIfDue(context)
            val fresh = GatewayDatabase.get(context).storeOutboundBatch(result.jobs)
            for (job in result.rejected) reportRejected(context, job)
            // On a replay, messages that stayed offline too long are handed back
            // instead of being counted as added.
            val added = (if (outstanding != null) {
                // Only a replay subtracts handed-back messages, because only a replay can carry
                // jobs whose send time passed while the claim was outstanding. The result is
                // floored at zero since the dropped count may include rows that were not fresh in
                // this call.
                fresh - handBackStaleReplay(context, result.jobs)
            } else {
                fresh
            }).coerceAtLeast(0)
            // The reception is stored: the claim is closed.
            session.jobsClaimId = null
            ClaimOutcome(result, added)
        }
    }

    /**
     * Replays a reception that was interrupted before its claim was closed:
     * one more exchange under the outstanding claim id.
     */
    fun drainOutstandingClaim(context: Context) {
        if (Session.get(context).jobsClaimId == null) return
        val outcome = claimJobs(context, limit = 1, replayOnly = true)
        if (outcome != null && outcome.added > 0) {
            Log.i(TAG, "Relève en suspens récupérée : ${outcome.added} message(s)")
        }
    }

    /**
     * Replayed messages that stayed beyond the offline window are dropped and
     * reported back to the server as paused failures.
     */
    private fun handBackStaleReplay(context: Context, jobs: List<OutboundMessage>): Int {
        // The device clock is corrected by the server offset so the offline window is measured in
        // server time, the same time base as sendAfter.
        val now = System.currentTimeMillis() + Session.get(context).clockOffsetMs
        val stale = jobs.filter { OfflinePause.isStaleReplay(it.sendAfter, now) }.map { it.id }
        if (stale.isEmpty()) return 0
        val dropped = GatewayDatabase.get(context).dropPending(stale, ::pausedCallback)
        if (dropped.isNotEmpty()) {
            GatewayStatus.info(
                "Hors ligne trop longtemps : ${dropped.size} message(s) non envoyé(s) rendus au serveur",
            )
        }
        return dropped.size
    }

    /** A job the server refuses to let us carry: reported as a failure. */
    private fun reportRejected(context: Context, job: Protocol.RejectedJob) {
        val mms = job.type == "mms"
        val (code, label, notice) = when (job.reason) {
            Protocol.Reason.ENCRYPTED -> Triple(
                if (mms) MmsResultCodes.MEDIA_INVALID else SmsResultCodes.INVALID_ARGUMENTS,
                SmsResultCodes.LABEL_ENCRYPTED,
                "Message chiffré refusé (non pris en charge)",
            )
            Protocol.Reason.MEDIA_INVALID -> Triple(
                MmsResultCodes.MEDIA_INVALID,
                MmsResultCodes.label(MmsResultCodes.MEDIA_INVALID),
                "MMS refusé : pièce jointe invalide",
            )
            Protocol.Reason.INVALID -> if (mms) {
                Triple(
                    MmsResultCodes.MEDIA_INVALID,
                    MmsResultCodes.label(MmsResultCodes.MEDIA_INVALID),
                    "MMS refusé : contenu invalide",
                )
            } else {
                Triple(SmsResultCodes.INVALID_ARGUMENTS, SmsResultCodes.label(SmsResultCodes.INVALID_ARGUMENTS), "SMS refusé : contenu invalide")
            }
        }
        // Row id 0 presumably lets the database assign one; the callback is queued and sent by a
        // later flush.
        GatewayDatabase.get(context).enqueueCallback(PendingCallback(0L, job.id, 0, "failed", code, label))
        GatewayStatus.incrementFailed()
        GatewayStatus.error(notice)
    }

    /** Failure callback for a message handed back to the server while paused. */
    private fun pausedCallback(jobId: String) =
        PendingCallback(0L, jobId, 0, "failed", SmsResultCodes.GATEWAY_PAUSED, SmsResultCodes.label(SmsResultCodes.GATEWAY_PAUSED))

    /**
     * One heartbeat exchange: adjusts the clock, applies the configuration and
     * the commands received, then the account status and SIM inventory.
     */
    fun heartbeat(context: Context): HeartbeatOutcome = synchronized(lock) {
        val session = Session.get(context)
        val api = api(context)
        val telemetry = DeviceInfo.telemetry(context, session.fcmToken)
        val requestedAt = System.currentTimeMillis()
        val beat = api.heartbeat(telemetry)
        val receivedAt = System.currentTimeMillis()
        // Unlike claimJobs, every heartbeat server time is used, precise or not.
        session.clockOffsetMs = ClockSync.offset(beat.serverTime, requestedAt, receivedAt, session.clockOffsetMs)
        session.applyConfig(beat.config)
        val signedOut = handleCommands(context, api, beat.commands)
        if (!signedOut) {
            beat.accountStatus?.let { applyAccountStatus(context, it) }
            syncSimsIfChanged(context, api)
            // A blocked account still sends its pending callbacks; an
            // unauthorized answer is propagated.
            if (AccountStatus.isBlocked(session.accountStatus)) {
                try {
                    flushCallbacks(context)
                } catch (error: ApiException) {
                    // An unauthorized error is rethrown out of heartbeat; any other flush failure
                    // is only logged so the heartbeat still completes.
                    if (error.isUnauthorized) throw error
                    Log.w(TAG, "Retours d'état non transmis : ${error.code}")
                }
            }
            GatewayStatus.refreshDay()
        }
        HeartbeatOutcome(beat, signedOut)
    }

    /** [signedOut] is true if a command tore the session down. */
    data class HeartbeatOutcome(val result: Protocol.HeartbeatResult, val signedOut: Boolean)

    /**
     * Takes note of a new account status. A block (disabled/rejected) hands the
     * pending messages back to the server.
     */
    fun applyAccountStatus(context: Context, status: String) {
        val session = Session.get(context)
        val old = session.accountStatus
        /**
         * Repeating a status is a no-op, so messages are handed back only on the change into a
         * blocked state, not on every heartbeat.
         */
        if (old == status) return
        session.accountStatus = status
        if (AccountStatus.isBlocked(status)) {
            // announce is off because the block notice below already carries the count.
            val returned = returnPendingToServer(context, announce = false)
            val label = if (status == "disabled") "Compte désactivé" else "Compte refusé"
            GatewayStatus.error("$label : passerelle arrêtée" + if (returned > 0) " ($returned message(s) rendus au serveur)" else "")
        } else if (status == "approved") {
            GatewayStatus.info("Compte validé par un administrateur")
        } else if (AccountStatus.isBlocked(old)) {
            GatewayStatus.info("Compte réactivé : la passerelle reprend")
        }
    }

    private fun syncSimsIfChanged(context: Context, api: ApiClient) {
        val session = Session.get(context)
        val current = DeviceInfo.sims(context)
        // An empty list leaves the stored fingerprint as it was, so the last inventory sent to the
        // server is kept.
        if (current.isEmpty()) return  // no readable subscription: nothing to send
        val fingerprint = Protocol.simFingerprint(current)
        if (fingerprint == session.simFingerprint) return
        try {
            api.sims(current)
            // Stored only after the server accepts the list, so any failure is retried on the next
            // heartbeat.
            session.simFingerprint = fingerprint
            GatewayStatus.info("Lignes mises à jour sur le serveur (${current.size} SIM)")
        } catch (error: ApiException) {
            if (error.isUnauthorized) throw error
            // The fingerprint is NOT recorded: the next heartbeat retries.
            Log.w(TAG, "Inventaire SIM non transmis : ${error.code}")
        }
    }

    /**
     * @return whether a command tore the session down. Known commands are
     * acknowledged; an unknown one is acknowledged too, in the negative.
     */
    private fun handleCommands(context: Context, api: ApiClient, commands: List<Protocol.RemoteCommand>): Boolean {
        val db = GatewayDatabase.get(context)
        for (command in commands) {
            val (success, result) = when (command.command) {
                "resync" -> {
                    // Forces the SIM inventory to be sent again at the next heartbeat.
                    Session.get(context).simFingerprint = null
                    GatewayService.requestHeartbeat(context)
                    true to null
                }
                "unenroll" -> {
                    // The session is closed whatever the outcome of the acknowledgment.
                    runCatching { api.ackCommand(command.id, success = true) }
                    signOut(context, "Ce téléphone a été retiré par un administrateur.")
                    // Returning here leaves any later commands in this heartbeat unhandled and
                    // unacknowledged; the caller sees signedOut and skips status and SIM work.
                    return true
                }
                "drop_messages" -> {
                    val dropped = db.dropPending(command.messageIds)
                    if (dropped.isNotEmpty()) {
                        GatewayStatus.info("Envoi arrêté : ${dropped.size} message(s) retiré(s) de la file")
                        GatewayStatus.setQueued(db.countActiveOutbound())
                    }
                    // The dropped ids stay in [DropAckLedger] until the server
                    // has received the acknowledgment.
                    val delivered = DropAckLedger.record(context, command.id, dropped)
                    // The ledger returns the ids to report, which may include ids recorded under
                    // this command id by an earlier heartbeat whose acknowledgment failed.
                    val acknowledged = acknowledge(api, command.id, success = true, "dropped=${delivered.size}", delivered)
                    // Left in the ledger when the acknowledgment is not settled, so a later
                    // heartbeat can report the same ids again.
                    if (acknowledged) DropAckLedger.acknowledged(context, command.id)
                    // Skips the shared acknowledge below, which would send the acknowledgment a
                    // second time.
                    continue
                }
                "wipe_local" -> {
                    val wiped = db.takeAllPending()
                    GatewayStatus.info("File locale vidée à la demande du serveur (${wiped.size} message(s))")
                    GatewayStatus.setQueued(db.countActiveOutbound())
                    true to null
                }
                else -> false to "unsupported"
            }
            acknowledge(api, command.id, success, result)
        }
        return false
    }

    /**
     * @return whether the acknowledgment is settled: sent, or refused in a way
     * that will never succeed when repeated.
     */
    private fun acknowledge(api: ApiClient, id: Long, success: Boolean, result: String?, dropped: List<String>? = null): Boolean = try {
        api.ackCommand(id, success, result, dropped)
        true
    } catch (error: ApiException) {
        if (error.isUnauthorized) throw error
        // A deterministic refusal or a 404 (command no longer pending) is
        // treated as settled; anything else is retried later.
        Log.w(TAG, "Acquittement de la commande $id impossible : ${error.code}")
        // A rejected or 404 acknowledgment returns true, as if it had been sent.
        error.isRejected || error.httpStatus == 404
    }

    /** Flushes the callback queue to the server, at most [maxBatches] batches. */
    fun flushCallbacks(context: Context, maxBatches: Int = MAX_BATCHES_PER_FLUSH) = synchronized(lock) {
        val db = GatewayDatabase.get(context)
        val api = api(context)
        for (batch in 0 until maxBatches) {
            // Each loop re-reads the queue from the database, since sendBatch clears the rows it
            // sent or discarded.
            val pending = db.pendingCallbacks(200)
            if (pending.isEmpty()) break
            sendBatch(context, api, db, pending)
            // A short batch means the queue held fewer than 200, so another query would come back
            // empty.
            if (pending.size < 200) break // queue presumably empty
        }
    }

    /**
     * Sends one batch of callbacks and clears them once the server has
     * received them. A batch rejected by the server is split in two halves
     * until the single offending callback is found and discarded.
     */
    private fun sendBatch(context: Context, api: ApiClient, db: GatewayDatabase, batch: List<PendingCallback>) {
        try {
            val result = api.callbacks(batch)
            db.clearCallbacks(batch.map { it.rowId })
            if (result.unknown.isNotEmpty()) db.forget(result.unknown.toSet())
            // Nothing more to apply while signing out or once the session is gone.
            if (isClosing || !Session.get(context).signedIn) return
            result.accountStatus?.let { applyAccountStatus(context, it) }
            if (result.commandsPending) GatewayService.requestHeartbeat(context)
        } catch (error: ApiException) {
            if (!error.isRejected) throw error
            if (batch.size == 1) {
                // A single rejected callback: discarded so it no longer blocks the queue.
                Log.w(TAG, "Callback refusé par le serveur, écarté : ${batch[0].event}")
                db.clearCallbacks(listOf(batch[0].rowId))
                return
            }
            // Integer division puts the extra element in the second half: a batch of 5 splits into
            // 2 and 3, so neither half is ever empty while the size is at least 2.
            val half = batch.size / 2
            sendBatch(context, api, db, batch.subList(0, half))
            // The two halves are sent in order, so a rejected callback costs about log2(size)
            // extra exchanges: in a batch of 200, one bad entry is isolated after 8 splits while
            // the 199 others are cleared. Any non-rejection error thrown from a half propagates
            // and leaves the untried half queued.
            sendBatch(context, api, db, batch.subList(half, batch.size))
        }
    }

    fun flushInbound(context: Context) = synchronized(lock) {
        val db = GatewayDatabase.get(context)
        val api = api(context)
        // At most 50 records are sent per call; later ones wait for the next flush.
        for (record in db.pendingInbound(50)) try {
            api.inbound(record)
            db.deleteInbound(record.rowId)
        } catch (error: ApiException) {
            // Non-rejection errors stop the loop and keep the current record and the rest for the
            // next flush.
            if (!error.isRejected) throw error
            // A message the server rejects is discarded so the next ones can be sent.
            Log.w(TAG, "SMS entrant refusé par le serveur, écarté")
            db.deleteInbound(record.rowId)
        }
    }

    /**
     * Returns the pending messages to the server.
     *
     * @return the number of messages returned.
     */
    fun returnPendingToServer(
        context: Context,
        announce: Boolean = true,
        includeClaimed: Boolean = false,
    ): Int {
        val db = GatewayDatabase.get(context)
        val returned = db.takeAllPending(includeClaimed, ::pausedCallback)
        if (announce && returned.isNotEmpty()) {
            GatewayStatus.info("Pause : ${returned.size} message(s) rendus au serveur")
        }
        GatewayStatus.setQueued(db.countActiveOutbound())
        return returned.size
    }

    /**
     * Performs the handback flagged by [ServerLink]: pending messages are
     * returned to the server, then a sync is requested.
     */
    fun handBackIfDue(context: Context): Int {
        if (!ServerLink.handbackDue) return 0
        return synchronized(lock) {
            // Re-tested inside the lock: another caller may have done it already.
            if (!ServerLink.handbackDue) return@synchronized 0
            val returned = if (Session.get(context).signedIn) returnPendingToServer(context, announce = false) else 0
            // Marked done even when signed out, so the flag does not stay raised for a session
            // that no longer exists.
            ServerLink.handbackDone()
            if (returned > 0) {
                GatewayStatus.info("Hors ligne trop longtemps : $returned message(s) non envoyé(s) rendus au serveur")
                GatewayService.requestSync(context)
            }
            returned
        }
    }

    /** Final outcome of a sign-out request. */
    enum class LogoutResult { DONE, NETWORK_ERROR }

    /**
     * User sign-out:
     *  1. Stop the foreground service and the watchdog.
     *  2. Wait for in-flight work to settle, at most [LOGOUT_SETTLE_MS].
     *  3. Replay an outstanding claim, return the pending messages, send the
     *     inbound messages and the callbacks.
     *  4. Unenroll, then wipe local data.
     *
     * A transient failure keeps the session and reports [LogoutResult.NETWORK_ERROR];
     * a definitive refusal signs out locally.
     */
    suspend fun logout(context: Context): LogoutResult {
        val app = context.applicationContext
        if (!Session.get(app).signedIn) return LogoutResult.DONE
        val db = GatewayDatabase.get(app)

        // Set before the service stops, so batches already being sent stop applying account status
        // and requesting heartbeats while the session is torn down.
        isClosing = true
        return try {
            GatewayService.stop(app)
            ServiceWatchdogWorker.cancel(app)
            // Gives in-flight sends the time to write their result before the wipe.
            withTimeoutOrNull(LOGOUT_SETTLE_MS) {
                // Polls every 200 ms; on timeout the sign-out goes on anyway, and anything still
                // in flight is handed back or wiped below.
                while (GatewayService.activeWorkers > 0 || db.countInFlight() > 0) delay(200)
            }
            try {
                drainOutstandingClaim(app)

                // Returning pending messages, flushing, unenrolling and wiping happen under one
                // hold of lock, so no other exchange can add to or read the queue between the last
                // flush and the wipe.
                synchronized(lock) {
                    // includeClaimed is set only here, so messages already claimed for sending are
                    // handed back too; the settle wait above gives those sends a chance to finish
                    // first.
                    returnPendingToServer(app, announce = false, includeClaimed = true)
                    flushInbound(app)
                    flushCallbacks(app, MAX_BATCHES_LOGOUT)
                    api(app).unenroll()
                    signOut(app, null)
                }

                LogoutResult.DONE
            } catch (error: ApiException) {
                if (error.isUnauthorized) {
                    // The credentials are already refused, so nothing else can be sent; sign-out
                    // is only local.
                    signOut(app, null)
                    return LogoutResult.DONE
                }
                // Network failures are expected to carry a status outside 400..499, so only 4xx
                // codes other than 408 and 429 count as definitive refusals.
                if (error.httpStatus !in 400..499 || error.httpStatus == 408 || error.httpStatus == 429) {
                    // Transient cause (network, 5xx, 408, 429): the session is kept
                    // and the watchdog is scheduled again.
                    Log.w(TAG, "Déconnexion reportée : ${error.code}")
                    ServiceWatchdogWorker.schedule(app)
                    return LogoutResult.NETWORK_ERROR
                }
                // Any other 4xx refusal: the server will refuse again, sign out locally.
                signOut(app, null)
                LogoutResult.DONE
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any other failure is handled like a network error.
                Log.e(TAG, "Déconnexion interrompue", error)
                ServiceWatchdogWorker.schedule(app)
                return LogoutResult.NETWORK_ERROR
            }
        } finally {
            // Reset on every path, including cancellation, so a failed or interrupted sign-out
            // never leaves sendBatch ignoring account status and pending commands.
            isClosing = false
        }
    }

    /** Signs out after the server refused the credentials. */
    fun onUnauthorized(context: Context) {
        if (!Session.get(context).signedIn) return
        signOut(context, "Session fermée : ce compte est utilisé sur un autre téléphone, ou ce téléphone a été retiré. Reconnecte-toi.")
    }

    /**
     * Stops the service and the watchdog, wipes the local data and clears the
     * credentials; [notice] is passed to [Session.clearAuth].
     */
    fun signOut(context: Context, notice: String?) {
        GatewayService.stop(context)
        ServiceWatchdogWorker.cancel(context)
        // Local data is wiped before the credentials are cleared, so a row left over from the old
        // session is never sent under a new one.
        GatewayDatabase.get(context).wipeAll()
        DropAckLedger.clear(context)
        ServerLink.reset()
        GatewayStatus.setQueued(0)
        GatewayStatus.setState(ConnState.STOPPED)
        Session.get(context).clearAuth(notice)
    }
}
