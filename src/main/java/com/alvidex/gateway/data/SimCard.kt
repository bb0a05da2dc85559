package com.alvidex.gateway.data

/** Une SIM active du téléphone (passerelle multi-SIM). */
data class SimCard(
    val slot: Int,                 // index du slot physique (0, 1, …)
    val subscriptionId: Int?,      // requis pour forcer l'envoi via cette SIM
    val carrierName: String?,
    val phoneNumber: String?,      // peut être null
    val countryIso: String?,
)
