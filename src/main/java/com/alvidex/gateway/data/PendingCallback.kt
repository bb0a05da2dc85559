package com.alvidex.gateway.data

/** Compte-rendu d'un message en attente d'envoi au serveur, identifié localement par [rowId]. */
data class PendingCallback(
    val rowId: Long = 0,
    val messageId: String,
    val partIndex: Int = 0,
    /** sending, sent, failed, delivered ou undelivered. */
    val event: String,
    val errorCode: Int? = null,
    val errorLabel: String? = null,
    val deliveryStatus: Int? = null,
    val parts: Int? = null,
)
