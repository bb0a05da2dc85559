package com.alvidex.gateway.data

/**
 * Limite d'envoi reçue du serveur.
 */
data class SmsLimit(
    // Nombre max de SMS dans l'intervalle.
    val maxCount: Int?,
    // Durée d'intervalle en ms.
    val intervalMs: Long?,
)
