package com.alvidex.gateway.sms

import android.content.Context
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Log

/**
 * Résout la carte SIM qui doit émettre un envoi, à partir de deux informations facultatives :
 *  - [simSlot] : l'index (à partir de 0) de l'emplacement SIM ;
 *  - [subscriptionId] : l'identifiant d'abonnement (subId).
 *
 * Le subId est retenu s'il est encore actif et, quand un emplacement est aussi fourni, s'il se
 * trouve dans cet emplacement ; sinon on passe par l'emplacement, puis par l'abonnement par défaut.
 */
object SimResolver {

    private const val TAG = "SimResolver"

    /** Emplacements parcourus en dernier recours. */
    private const val MAX_SLOTS = 4

    private const val INVALID = -1

    /** Conteneur du SmsManager résolu et de l'identifiant d'abonnement (-1 = SMS par défaut). */
    class ResolvedSim(
        val manager: SmsManager,
        val subscriptionId: Int,
    )

    /** Impossible de résoudre une carte exploitable. */
    class SimUnavailableException(message: String) : Exception(message)

    /**
     * Résout la SIM d'envoi :
     *  - [subscriptionId], s'il est encore actif et, si [simSlot] est fourni, installé dans cet
     *    emplacement ;
     *  - sinon, l'abonnement actif de l'emplacement [simSlot] (échec s'il n'y en a pas) ;
     *  - sinon, si seul un [subscriptionId] devenu inactif était demandé, échec ;
     *  - sinon, l'abonnement par défaut.
     * Une valeur négative vaut absence.
     */
    @Throws(SimUnavailableException::class)
    fun resolve(context: Context, simSlot: Int?, subscriptionId: Int?): ResolvedSim {
        val sm = runCatching { context.getSystemService(SubscriptionManager::class.java) }
            .getOrNull()

        val resolvedSub = when {
            // subId actif et concordant avec l'emplacement éventuel
            subscriptionId != null && subscriptionId >= 0 &&
                isActive(sm, subscriptionId, simSlot) -> subscriptionId
            simSlot != null && simSlot >= 0 -> {
                // emplacement demandé sans SIM active : échec plutôt qu'un envoi par une autre carte
                val bySlot = subscriptionForSlot(sm, simSlot).takeIf { it != INVALID }
                    ?: throw SimUnavailableException(
                        "Aucune SIM active dans l’emplacement ${simSlot + 1}.",
                    )
                bySlot
            }
            // subId demandé mais plus actif, sans emplacement pour se replier
            subscriptionId != null && subscriptionId >= 0 ->
                throw SimUnavailableException("La SIM demandée n’est plus active sur ce téléphone.")
            // rien de demandé : abonnement par défaut
            else -> defaultSubscription(sm)
        }

        val manager = managerFor(context, resolvedSub)
            ?: throw SimUnavailableException("Service SMS indisponible sur ce téléphone.")
        return ResolvedSim(manager, resolvedSub)
    }

    /**
     * `true` si [subscriptionId] résout un abonnement actif et, si un emplacement est fourni,
     * si cet abonnement est dans cet emplacement.
     */
    private fun isActive(sm: SubscriptionManager?, subscriptionId: Int, simSlot: Int?): Boolean {
        if (sm == null) return false
        return try {
            // A returned null means the subId is not active, so the caller moves on to the slot or
            // default branches.
            val info = sm.getActiveSubscriptionInfo(subscriptionId) ?: return false // subId inactif
            simSlot == null || simSlot < 0 || info.simSlotIndex == simSlot
        } catch (e: Exception) {
            Log.w(TAG, "Lecture de l'abonnement impossible", e)
            false
        }
    }

    /** subId du SIM actif installé dans l'emplacement [slot], ou [INVALID]. */
    private fun subscriptionForSlot(sm: SubscriptionManager?, slot: Int): Int {
        if (sm == null || slot < 0) return INVALID
        try {
            @Suppress("DEPRECATION")
            sm.getActiveSubscriptionInfoForSimSlotIndex(slot)?.subscriptionId
                ?.takeIf { it != INVALID }?.let { return it }
        } catch (e: Exception) {
            Log.w(TAG, "Lecture SIM impossible", e)
        }
        // Dernier recours : identifiant d'abonnement par emplacement (SDK 30+).
        try {
            // From SDK 34 the static getSubscriptionId(slot) is used; SDK 30 to 33 go through
            // getSubscriptionIds, and earlier versions skip this fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val id = SubscriptionManager.getSubscriptionId(slot)
                if (id != INVALID) return id
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                sm.getSubscriptionIds(slot)?.firstOrNull { it != INVALID }
                    ?.let { return it }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Correspondance emplacement → SIM impossible", e)
        }
        return INVALID
    }

    /**
     * Abonnement d'envoi par défaut : SMS par défaut du système, sinon abonnement par défaut,
     * sinon premier abonnement actif (slot croissant), sinon premier emplacement qui répond.
     */
    private fun defaultSubscription(sm: SubscriptionManager?): Int {
        // Each default lookup is wrapped in runCatching so a throwing platform call just moves on
        // to the next source.
        val sms = runCatching { SmsManager.getDefaultSmsSubscriptionId() }.getOrNull()
        if (sms != null && sms != INVALID) return sms
        val dsm = runCatching { SubscriptionManager.getDefaultSubscriptionId() }.getOrNull()
        if (dsm != null && dsm != INVALID) return dsm
        if (sm == null) return INVALID
        // dernier recours : 1er abonnement actif connu du système (slot croissant), faute de défaut.
        try {
            @Suppress("DEPRECATION")
            sm.activeSubscriptionInfoList
                ?.sortedBy { it.simSlotIndex }
                ?.firstOrNull { it.subscriptionId != INVALID }
                ?.let { return it.subscriptionId }
        } catch (e: Exception) {
            Log.w(TAG, "Liste des SIM illisible", e)
        }
        // The slot scan runs only when the active list is empty or unreadable; it checks slots 0
        // to 3.
        for (slot in 0 until MAX_SLOTS) {
            val id = subscriptionForSlot(sm, slot)
            if (id != INVALID) return id
        }
        return INVALID
    }

    /** `SmsManager` ciblant l'abonnement voulu, celui par défaut pour [INVALID] ; `null` si indisponible. */
    private fun managerFor(context: Context, subscriptionId: Int): SmsManager? {
        val viaSub = subscriptionId != INVALID
        return try {
            // From SDK 31 the SmsManager comes from the system service and is narrowed with
            // createForSubscriptionId; earlier versions use the deprecated static factories.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val base = context.getSystemService(SmsManager::class.java) ?: return null
                if (viaSub) base.createForSubscriptionId(subscriptionId) else base
            } else {
                @Suppress("DEPRECATION")
                if (viaSub) SmsManager.getSmsManagerForSubscriptionId(subscriptionId) else SmsManager.getDefault()
            }
        } catch (e: Exception) {
            Log.w(TAG, "SmsManager indisponible", e)
            null
        }
    }
}
