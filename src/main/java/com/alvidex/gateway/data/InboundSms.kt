package com.alvidex.gateway.data

/**
 * SMS reçu, identifié localement par [rowId].
 */
data class InboundSms(
    val rowId: Long = 0,
    val from: String,
    val body: String,
    val slot: Int?,
    val receivedAt: Long,
    val clientId: String? = null,
)
