package com.alvidex.gateway.mms

/**
 * Codes de résultat MMS : ceux de `android.telephony.SmsManager` (1 à 13), repris ici
 * sous forme de valeurs simples, et des codes propres à la passerelle (à partir de 910).
 */
object MmsResultCodes {
    /** Échec non précisé. */
    const val UNSPECIFIED = 1

    /** Pas de données mobiles. */
    const val NO_DATA_NETWORK = 8
    const val INACTIVE_SUBSCRIPTION = 10

    /** Le téléchargement d'une pièce jointe MMS a échoué. */
    const val MEDIA_DOWNLOAD_FAILED = 910
    /**
     * Also used when the recipient is invalid, per the text that describe() returns for it.
     */
    const val MEDIA_INVALID = 911

    /** Pièce jointe trop volumineuse pour l'opérateur. */
    const val TOO_LARGE = 912

    /** Le MMSC (serveur MMS de l'opérateur) a répondu, mais a refusé le message. */
    const val MMSC_REJECTED_PERMANENT = 920
    /**
     * Retryable counterpart of MMSC_REJECTED_PERMANENT; forMmscStatus chooses between the two.
     */
    const val MMSC_REJECTED_TRANSIENT = 921

    /**
     * Keys must stay in step with the constants above; label() depends on this map only.
     */
    private val labels = mapOf(
        1 to "MMS_ERROR_UNSPECIFIED",
        2 to "MMS_ERROR_INVALID_APN",
        3 to "MMS_ERROR_UNABLE_CONNECT_MMS",
        4 to "MMS_ERROR_HTTP_FAILURE",
        5 to "MMS_ERROR_IO_ERROR",
        6 to "MMS_ERROR_RETRY",
        7 to "MMS_ERROR_CONFIGURATION_ERROR",
        8 to "MMS_ERROR_NO_DATA_NETWORK",
        9 to "MMS_ERROR_INVALID_SUBSCRIPTION_ID",
        10 to "MMS_ERROR_INACTIVE_SUBSCRIPTION",
        11 to "MMS_ERROR_DATA_DISABLED",
        12 to "MMS_ERROR_MMS_DISABLED_BY_CARRIER",
        13 to "MMS_ERROR_TOO_LARGE_FOR_TRANSPORT",
        MEDIA_DOWNLOAD_FAILED to "MMS_MEDIA_DOWNLOAD_FAILED",
        MEDIA_INVALID to "MMS_MEDIA_INVALID",
        TOO_LARGE to "MMS_TOO_LARGE",
        MMSC_REJECTED_PERMANENT to "MMS_REJECTED_BY_MMSC",
        MMSC_REJECTED_TRANSIENT to "MMS_MMSC_TEMPORARY_FAILURE",
    )

    /**
     * Codes missing from the table still get a label that keeps the number, e.g. 14 gives
     * "MMS_ERROR_14".
     */
    fun label(code: Int): String = labels[code] ?: "MMS_ERROR_$code"

    /**
     * Code 5 has no case here and falls to the generic text; 9 is shown with the same wording as
     * INACTIVE_SUBSCRIPTION.
     */
    fun describe(code: Int): String = when (code) {
        UNSPECIFIED -> "échec non précisé"
        INACTIVE_SUBSCRIPTION -> "SIM inactive"
        NO_DATA_NETWORK -> "pas de données mobiles"
        MEDIA_DOWNLOAD_FAILED -> "pièce jointe non téléchargée"
        MEDIA_INVALID -> "pièce jointe ou destinataire invalide"
        TOO_LARGE -> "trop volumineux pour l’opérateur"
        MMSC_REJECTED_PERMANENT -> "refusé par l’opérateur"
        MMSC_REJECTED_TRANSIENT -> "refus temporaire de l’opérateur"
        2 -> "APN MMS invalide"
        3 -> "serveur MMS de l’opérateur injoignable"
        4 -> "erreur du serveur MMS de l’opérateur"
        6 -> "échec temporaire"
        7 -> "configuration MMS de l’opérateur invalide"
        9 -> "SIM inactive"
        11 -> "données mobiles désactivées"
        12 -> "MMS désactivés par l’opérateur"
        13 -> "trop volumineux pour le réseau"
        else -> "échec non précisé"
    }

    /** Convertit un statut X-Mms-Response-Status du MMSC (M-Send.conf) en code d'erreur local. */
    fun forMmscStatus(status: Int): Int = when (status) {
        // Temporaires (réessayable) : 0x81 erreur non précisée, 0x86 problème réseau,
        // et toute la plage 0xC0–0xDF.
        0x81, 0x86 -> MMSC_REJECTED_TRANSIENT
        in 0xC0..0xDF -> MMSC_REJECTED_TRANSIENT
        else -> MMSC_REJECTED_PERMANENT // 0x82–0x85, 0x87–0x88 et 0xE0–0xFF : définitifs
    }
}
