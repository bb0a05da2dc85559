package com.alvidex.gateway.sms

import android.content.Context
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import android.util.Log

/**
 * État de la téléphonie de la ligne ciblée : détecte avant l'envoi
 * ([SmsSender]) un SMS voué à l'échec.
 *
 * [unavailableReason] renvoie une raison concrète, affichable, si un envoi
 * est sûrement voué à l'échec ; `null` si l'envoi semble possible.
 */
object TelephonyState {

    private const val TAG = "Telephony"

    fun unavailableReason(context: Context, subscriptionId: Int?): String? {
        val root = context.getSystemService(TelephonyManager::class.java)
            ?: return "Téléphonie indisponible."
        // L'état est lu sur l'instance propre à l'abonnement demandé, à
        // défaut sur la ligne par défaut.
        val telephony = target(root, subscriptionId)
        // Service state is checked before SIM state, so a powered-off radio is reported even when
        // the SIM is also unusable.
        serviceReason(telephony)?.let { return it }
        // If the SIM state cannot be read it becomes null, which falls to the permissive branch.
        val simState = runCatching { telephony.simState }.getOrNull()
        return when (simState) {
            TelephonyManager.SIM_STATE_ABSENT -> "Aucune carte SIM."
            TelephonyManager.SIM_STATE_PIN_REQUIRED -> "Carte SIM verrouillée par un code PIN."
            TelephonyManager.SIM_STATE_PUK_REQUIRED -> "Carte SIM bloquée (code PUK requis)."
            TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "Carte SIM verrouillée par l’opérateur."
            TelephonyManager.SIM_STATE_CARD_IO_ERROR -> "Carte SIM illisible."
            TelephonyManager.SIM_STATE_CARD_RESTRICTED -> "Carte SIM restreinte."
            TelephonyManager.SIM_STATE_NOT_READY -> "Carte SIM pas encore prête."
            TelephonyManager.SIM_STATE_PERM_DISABLED -> "Carte SIM désactivée."
            // READY, UNKNOWN, LOADED et tout autre état : on laisse passer.
            else -> null
        }
    }

    /**
     * Null or negative ids use the default line; if a per-subscription instance cannot be created,
     * the default line is read instead of failing.
     */
    private fun target(root: TelephonyManager, subscriptionId: Int?): TelephonyManager =
        if (subscriptionId == null || subscriptionId < 0) root
        else runCatching { root.createForSubscriptionId(subscriptionId) }
            .getOrElse {
                Log.w(TAG, "Abonnement $subscriptionId inaccessible, lecture de la ligne par défaut")
                root
            }

    private fun serviceReason(telephony: TelephonyManager): String? {
        // An unreadable service state, whether from an exception or null, counts as no objection,
        // so sending is attempted rather than blocked on missing information.
        val serviceState = runCatching { telephony.serviceState }.getOrNull() ?: return null
        return when (serviceState.state) {
            ServiceState.STATE_POWER_OFF -> "Radio coupée (mode avion)."
            ServiceState.STATE_OUT_OF_SERVICE -> "Aucun réseau mobile."
            ServiceState.STATE_EMERGENCY_ONLY -> "Réseau limité aux appels d’urgence."
            else -> null // IN_SERVICE, et tout autre état fonctionnel
        }
    }
}
