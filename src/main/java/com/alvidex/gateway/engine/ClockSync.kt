package com.alvidex.gateway.engine

import com.alvidex.gateway.net.Protocol
import kotlin.math.abs

/**
 * Calcul pur de l'écart d'horloge entre le téléphone et la console.
 */
object ClockSync {

    /**
     * Un aller-retour plus long que ceci ne sert pas à mesurer l'écart.
     */
    const val MAX_ROUND_TRIP_MS = 10_000L

    /**
     * Pour une date de console imprécise, un écart en dessous de ce seuil est
     * considéré comme nul.
     */
    const val COARSE_THRESHOLD_MS = 2_000L

    /**
     * @param sentAt horloge téléphone au départ de la requête.
     * @param receivedAt horloge téléphone à l'arrivée de la réponse.
     * @return écart en ajoutant lequel une date du téléphone devient une date
     *   de la console. `+` le téléphone retarde, `−` il avance.
     */
    fun offset(server: Protocol.ServerTime?, sentAt: Long, receivedAt: Long, previous: Long): Long {
        // Without a server time the old offset is kept, so an empty answer never resets it to
        // zero.
        server ?: return previous

        // A negative round trip means the phone clock moved during the call, so the sample is
        // dropped like an overlong one.
        val roundTrip = receivedAt - sentAt
        if (roundTrip < 0 || roundTrip > MAX_ROUND_TRIP_MS) return previous

        // On fait l'hypothèse que la console a répondu au milieu de l'échange.
        val midpoint = sentAt + roundTrip / 2
        // Example: sent at 1000, received at 1400, server 5200, so the midpoint is 1200 and the
        // offset is +4000.
        val measured = server.epochMs - midpoint

        // Precise times are used as measured, without the 500 ms shift or the threshold.
        if (server.precise) return measured

        // Date de console imprécise : on ajoute 500 ms à la mesure.
        val adjusted = measured + 500

        // Example: a measured -2300 gives an adjusted -1800, below 2000 in absolute value, so it
        // returns 0.
        if (abs(adjusted) < COARSE_THRESHOLD_MS) return 0
        return adjusted
    }
}
