package com.alvidex.gateway.engine

import com.alvidex.gateway.data.GatewayDatabase
import com.alvidex.gateway.data.PendingCallback

/**
 * Mutualise l'echec purement local d'un message : marque `failed`
 * localement, incremente le compteur `failed` et journalise.
 */
object LocalFailure {

    /**
     * Statuses that count as still in progress; only a message in one of these can be failed
     * locally.
     */
    val ACTIVE = listOf("pending", "claimed", "sending")

    /**
     * @return `true` si l'echec a ete applique (l'outbox etait en cours).
     */
    fun report(
        db: GatewayDatabase,
        messageId: String,
        code: Int,
        label: String,
        journal: String?,
        statuses: Collection<String> = ACTIVE,
    ): Boolean {
        val cb = PendingCallback(
            messageId = messageId,
            partIndex = 0,
            event = "failed",
            errorCode = code,
            errorLabel = label,
        )
        // When nothing was changed, the counter and journal are left alone, so a repeated report
        // is not counted twice.
        if (!db.finishLocally(messageId, cb, statuses)) return false
        GatewayStatus.incrementFailed()
        // A null journal counts the failure without adding a log line.
        if (journal != null) GatewayStatus.error(journal)
        return true
    }
}
