package com.alvidex.gateway.engine

/**
 * Decides whether to refill the outbox early from the server (prefetch).
 */
object RefillPolicy {

    /** Relaunch if the outbox is less than or equal to half of a batch. */
    fun shouldPrefetch(
        activeLocal: Int,
        batchSize: Int,
        serverMayHaveMore: Boolean,
        jobsRequested: Boolean,
    ): Boolean =
        (serverMayHaveMore || jobsRequested) && activeLocal <= batchSize / 2

    /**
     * True when the next send is due within [imminentMs].
     */
    fun syncInBackground(nextWaitMs: Long?, imminentMs: Long = IMMINENT_SEND_MS): Boolean =
        nextWaitMs != null && nextWaitMs <= imminentMs

    /** A full batch hints that the server may have more to deliver. */
    fun serverMayHaveMore(requested: Int, received: Int): Boolean =
        requested > 0 && received >= requested

    const val IMMINENT_SEND_MS = 2_000L
}
