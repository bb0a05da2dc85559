package com.alvidex.gateway.data

/** Message sortant confié par le serveur (SMS ou MMS). */
data class OutboundMessage(
    val id: String,
    val to: String,
    val body: String?,
    val type: String,
    /** Pièces jointes MMS, tableau JSON sérialisé (voir Protocol.parseMedia). */
    val mediaJson: String?,
    val parts: Int,
    val simSlot: Int?,
    val subscriptionId: Int?,
    val deliveryReport: Boolean,
    val delayMs: Int?,
    /** Échéance absolue (horloge serveur, ms). */
    val sendAfter: Long?,
    /** Numéro de tentative annoncé par le serveur ; null si inconnu. */
    val attempt: Int?,
) {
    /**
     * Ligne d'envoi : l'abonnement s'il est donné, sinon l'emplacement, sinon la ligne par
     * défaut. SendScheduler regroupe et espace les envois par cette clé.
     */
    val simKey: String
        get() = subscriptionId?.let { "sub:$it" } ?: simSlot?.let { "slot:$it" } ?: "default"
}
