package com.alvidex.gateway.engine

/**
 * After [thresholdMs] without a successful exchange, offline mode: a new
 * outbox send does not start (the queue waits locally). A success leaving
 * offline mode arms [handbackDue], and [isPaused] remains true until
 * [handbackDone] is called.
 *
 * Pure state machine without Android dependencies, working on elapsed time.
 */
class OfflinePause(
    val thresholdMs: Long = THRESHOLD_MS,
    val keepAliveAfterMs: Long = KEEP_ALIVE_AFTER_MS,
    val keepAliveRetryMs: Long = KEEP_ALIVE_RETRY_MS,
) {
    var lastSuccessElapsed: Long? = null
        private set

    /** Return on network armed, handback not done yet. */
    var handbackDue: Boolean = false
        private set

    /** Restore a base left by the previous process (see [restorable]). */
    fun restore(lastSuccessElapsed: Long?, handbackDue: Boolean) {
        this.lastSuccessElapsed = lastSuccessElapsed
        this.handbackDue = handbackDue
    }

    fun isOffline(nowElapsed: Long): Boolean {
        val last = lastSuccessElapsed ?: return true
        val elapsed = nowElapsed - last
        // Negative elapsed time (a timestamp from another boot or an earlier base) counts as
        // offline, as does having no success at all.
        return elapsed < 0 || elapsed >= thresholdMs
    }

    /** Sends are stopped while offline or while a handback is pending. */
    fun isPaused(nowElapsed: Long): Boolean = handbackDue || isOffline(nowElapsed)

    fun canStartSend(nowElapsed: Long): Boolean = !isPaused(nowElapsed)

    /**
     * An exchange just succeeded. Returns true if the offline mode
     * is left: the handback is then armed, and cleared through [handbackDone].
     */
    fun onSuccess(nowElapsed: Long): Boolean {
        // Only the first success that leaves offline mode arms the handback; while it is pending,
        // further successes return false.
        val left = !handbackDue && isOffline(nowElapsed)
        if (left) handbackDue = true
        lastSuccessElapsed = nowElapsed
        return left
    }

    /** The handback has been taken into account: the instance returns to normal mode. */
    fun handbackDone() {
        handbackDue = false
    }

    /**
     * Indicates whether an HTTP exchange (keep-alive) should be started:
     * only with [hasPending], when no success happened within [keepAliveAfterMs]
     * and no attempt was made within [keepAliveRetryMs].
     */
    fun needsKeepAlive(nowElapsed: Long, lastAttemptElapsed: Long?, hasPending: Boolean): Boolean {
        if (!hasPending) return false
        val last = lastSuccessElapsed
        // A recent success within keepAliveAfterMs makes a keep-alive unnecessary. A success in
        // the future is ignored.
        if (last != null && nowElapsed - last >= 0 && nowElapsed - last < keepAliveAfterMs) return false
        // A value of 0 or less means no attempt has been recorded.
        if (lastAttemptElapsed != null && lastAttemptElapsed > 0) {
            val retry = nowElapsed - lastAttemptElapsed
            if (retry >= 0 && retry < keepAliveRetryMs) return false
        }
        return true
    }

    fun reset() {
        lastSuccessElapsed = null
        handbackDue = false
    }

    /**
     * Returns the persisted elapsed time if it is usable: positive, from the
     * same boot, and not in the future; otherwise null.
     */
    fun restorable(persistedElapsed: Long?, persistedBoot: Int?, currentBoot: Int?, nowElapsed: Long): Long? {
        // Elapsed time restarts at each boot, so a value from another boot is meaningless here.
        if (persistedElapsed == null || persistedElapsed <= 0 || persistedBoot == null || currentBoot == null ||
            persistedBoot != currentBoot
        ) return null
        // A value ahead of now cannot come from this boot's clock.
        if (persistedElapsed > nowElapsed) return null
        return persistedElapsed
    }

    companion object {
        /** No exchange for 45 s => offline mode. */
        const val THRESHOLD_MS: Long = 45_000

        /**
         * Without an exchange for 25 s, a keep-alive is triggered.
         * Lower than [THRESHOLD_MS].
         */
        const val KEEP_ALIVE_AFTER_MS: Long = 25_000

        /** Minimum delay between two keep-alive attempts. */
        const val KEEP_ALIVE_RETRY_MS: Long = 10_000

        /**
         * Is this send a stale replay?
         *
         * True when [sendAfter] is more than [thresholdMs] older than [serverNowMs].
         * Both are in server time, so the local clock is not involved.
         */
        fun isStaleReplay(sendAfter: Long?, serverNowMs: Long, thresholdMs: Long = THRESHOLD_MS): Boolean =
            sendAfter != null && sendAfter < serverNowMs - thresholdMs
    }
}
