package com.alvidex.gateway.engine

import com.alvidex.gateway.data.OutboundMessage

/**
 * Ordonnanceur des envois SORTANTS : échéance absolue éventuelle par message + délai
 * minimal entre deux démarrages d'envoi sur une même SIM.
 *
 * OBJET PUR : aucune dépendance Android. L'état (dernier démarrage par SIM) vit ici, ce qui
 * rend tout le comportement testable sans téléphone.
 */
class SendScheduler {

    /** Dernier démarrage d'envoi par SIM (horloge monotone, ms) — seul état mutable. */
    private val lastStart = HashMap<String, Long>()

    /** Décision : quel message envoyer et dans combien de ms (0 = envoyable immédiatement). */
    data class Decision(val message: OutboundMessage, val waitMs: Long)

    /**
     * Choisit le prochain message : regroupe par SIM, calcule l'attente du PREMIER
     * message de chaque SIM, et renvoie celui dont l'attente est la plus courte (0 = prêt).
     * À égalité, le premier de la liste l'emporte.
     *
     * Horloges :
     * - `sendAfter` : horloge MURALE (absolue) → convertie en ms restantes via
     *   `nowWall + clockOffsetMs`.
     * - délai relatif : horloge MONOTONE, comparée au dernier démarrage sur la même SIM.
     */
    @Synchronized
    fun next(
        pending: List<OutboundMessage>,
        nowElapsed: Long,
        nowWall: Long,
        clockOffsetMs: Long,
        defaultDelayMs: Long,
    ): Decision? {
        // Only the head of each SIM's list is considered, so a later message never overtakes an
        // earlier one on the same SIM; an empty list yields no buckets and a null result.
        val earliest =
            pending.groupBy { it.simKey }.values.mapNotNull { bucket ->
                val first = bucket.first()
                // Each SIM waits independently: a SIM still in its delay does not hold back
                // another SIM whose head is ready.
                val wait = waitFor(first, nowElapsed, nowWall, clockOffsetMs, defaultDelayMs)
                Decision(first, wait)
            }
        return earliest.minByOrNull { it.waitMs } // null si aucun message
    }

    /** Attente restante (ms) avant qu'un message soit envoyable (0 si prêt de suite). */
    @Synchronized
    fun waitFor(
        message: OutboundMessage,
        nowElapsed: Long,
        nowWall: Long,
        clockOffsetMs: Long,
        defaultDelayMs: Long,
    ): Long {
        val sendAfter = message.sendAfter
        // Example: sendAfter 10_000, nowWall 9_000, offset 500 gives 500 ms left; a past deadline
        // is clamped to 0.
        val need = sendAfter?.let { (it - (nowWall + clockOffsetMs)).coerceAtLeast(0L) } ?: 0L
        // A per-message delay overrides the default; both are clamped to 0..60_000, so a negative
        // value means no delay.
        val delay = (message.delayMs?.toLong() ?: defaultDelayMs).coerceIn(0L, MAX_DELAY_MS)
        // A SIM with no recorded start has no relative delay to respect, so only the absolute
        // deadline applies.
        val last = lastStart[message.simKey]
        val have =
            if (last != null) {
                (last + delay - nowElapsed).coerceAtLeast(0L)
            } else 0L
        // Both constraints must hold, so the longer wait wins. Example: need 500, have 1_200 gives
        // 1_200.
        return maxOf(need, have)
    }

    /** Mémorise le démarrage d'un envoi sur cette SIM (ancre le délai de ses envois suivants). */
    @Synchronized
    fun markStarted(simKey: String, elapsed: Long) {
        // Overwrites any previous value; the anchor is the latest start, not the first.
        lastStart[simKey] = elapsed
    }

    /** Oublie tous les démarrages mémorisés. */
    @Synchronized
    fun reset() {
        lastStart.clear()
    }

    companion object {
        /** Borne haute d'un délai entre deux envois d'une même SIM : 1 minute. */
        const val MAX_DELAY_MS = 60_000L
    }
}
