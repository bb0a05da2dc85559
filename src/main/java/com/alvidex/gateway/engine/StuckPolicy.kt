package com.alvidex.gateway.engine

import com.alvidex.gateway.data.SendingRow

/**
 * Détection des messages BLOQUÉS en `sending`.
 *
 * [android.os.SystemClock.elapsedRealtime] RE-COMMENCE à 0 à chaque reboot de l'appareil :
 * l'horodatage monotone seul ne suffit donc pas, on compare aussi le compteur de démarrages.
 *
 * Un message est considéré bloqué si :
 *  1. il n'a pas d'horodatage monotone ;
 *  2. le compteur de démarrages est connu des deux côtés et diffère ;
 *  3. son horodatage monotone est dans le futur (horloge remise à zéro) ;
 *  4. sinon, si le délai depuis l'envoi dépasse le seuil SMS/MMS.
 */
object StuckPolicy {
    /** Seuil pour un SMS : 2 min. */
    const val SMS_TIMEOUT_MS: Long = 2 * 60L * 1000L

    /** Seuil pour un MMS : 5 min. */
    const val MMS_TIMEOUT_MS: Long = 5 * 60L * 1000L

    fun isStuck(row: SendingRow, nowElapsed: Long, bootCount: Int?): Boolean {
        val dispatchedAt = row.sendingElapsed ?: return true // pas d'horodatage
        // Checked only when both counts are known; if either is null, the code falls back to the
        // monotonic clock check.
        if (bootCount != null && row.sendingBoot != null && row.sendingBoot != bootCount) {
            return true // redémarrage du téléphone entre l'envoi et la relecture
        }
        // After a reboot the clock restarts near 0, so a stored timestamp larger than now proves a
        // restart even without boot counts.
        if (dispatchedAt > nowElapsed) return true // horloge monotone neuve après redémarrage
        // Any type other than "mms" uses the SMS timeout.
        val timeout = if (row.type == "mms") MMS_TIMEOUT_MS else SMS_TIMEOUT_MS
        // Example: sent at 100_000, now 220_000, SMS → 120_000 ≥ 120_000, so the message is stuck
        // (the bound is inclusive).
        return nowElapsed - dispatchedAt >= timeout
    }
}
