package com.alvidex.gateway.data

/** Row candidate au verrou. */
data class SendingRow(
    val id: String,
    val type: String,
    val sendingElapsed: Long?,    // instant de verrouillage
    val sendingBoot: Int?,        // compteur de démarrage du verrou
)
