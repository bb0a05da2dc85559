package com.alvidex.gateway.data

/**
 * États d'inscription du compte gestionnaire.
 */
object AccountStatus {
    const val APPROVED = "approved"
    const val PENDING = "pending"
    const val REJECTED = "rejected"
    const val DISABLED = "disabled"

    /** Refus ou désactivation : statuts qui coupent l'usage. */
    fun isBlocked(status: String?): Boolean =
        status == REJECTED || status == DISABLED

    /**
     * Tout statut autre qu'un refus ou une désactivation admet le
     * fonctionnement de la passerelle.
     */
    fun allowsGateway(status: String?): Boolean = !isBlocked(status)
}
