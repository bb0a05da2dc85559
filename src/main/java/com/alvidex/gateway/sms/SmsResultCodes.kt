package com.alvidex.gateway.sms

/**
 * Codes de résultat des envois SMS de la passerelle.
 *
 * Ils regroupent les résultats observables par l'application, les échecs
 * remontés par le RIL Android et quelques codes internes à la passerelle.
 */
object SmsResultCodes {
    /**
     * Text label, not a numeric code, so it is absent from [labels] and never returned by [label].
     */
    const val LABEL_ENCRYPTED = "ENCRYPTED_NOT_SUPPORTED"

    // codes internes à la passerelle
    const val GATEWAY_NO_CALLBACK = 900
    /**
     * Gateway codes start at 900, above the framework and RIL ranges listed in [labels], so they
     * cannot collide with them.
     */
    const val GATEWAY_PAUSED = 905

    /** Succès : RESULT_OK (-1). */
    const val OK = -1
    const val GENERIC_FAILURE = 1
    const val RADIO_OFF = 2
    const val NULL_PDU = 3
    const val NO_SERVICE = 4
    const val LIMIT_EXCEEDED = 5
    const val INVALID_ARGUMENTS = 11

    /** Libellés connus ; à défaut [label] renvoie UNKNOWN_<code>. */
    private val labels: Map<Int, String> = mapOf(
        OK to "OK", 1 to "GENERIC_FAILURE", 2 to "RADIO_OFF", 3 to "NULL_PDU",
        4 to "NO_SERVICE", 5 to "LIMIT_EXCEEDED", 6 to "FDN_CHECK_FAILURE",
        7 to "SHORT_CODE_NOT_ALLOWED", 8 to "SHORT_CODE_NEVER_ALLOWED",
        9 to "RADIO_NOT_AVAILABLE", 10 to "NETWORK_REJECT",
        11 to "INVALID_ARGUMENTS", 12 to "INVALID_STATE", 13 to "NO_MEMORY",
        14 to "INVALID_SMS_FORMAT", 15 to "SYSTEM_ERROR", 16 to "MODEM_ERROR",
        17 to "NETWORK_ERROR", 18 to "ENCODING_ERROR",
        19 to "INVALID_SMSC_ADDRESS", 20 to "OPERATION_NOT_ALLOWED",
        21 to "INTERNAL_ERROR", 22 to "NO_RESOURCES", 23 to "CANCELLED",
        24 to "REQUEST_NOT_SUPPORTED", 25 to "NO_BLUETOOTH_SERVICE",
        26 to "INVALID_BLUETOOTH_ADDRESS", 27 to "BLUETOOTH_DISCONNECTED",
        28 to "UNEXPECTED_EVENT_STOP_SENDING",
        29 to "SMS_BLOCKED_DURING_EMERGENCY", 30 to "SMS_SEND_RETRY_FAILED",
        31 to "REMOTE_EXCEPTION", 32 to "NO_DEFAULT_SMS_APP",
        33 to "USER_NOT_ALLOWED",
        100 to "RIL_RADIO_NOT_AVAILABLE", 101 to "RIL_SMS_SEND_FAIL_RETRY",
        102 to "RIL_NETWORK_REJECT", 103 to "RIL_INVALID_STATE",
        104 to "RIL_INVALID_ARGUMENTS", 105 to "RIL_NO_MEMORY",
        106 to "RIL_REQUEST_RATE_LIMITED", 107 to "RIL_INVALID_SMS_FORMAT",
        108 to "RIL_SYSTEM_ERR", 109 to "RIL_ENCODING_ERR",
        110 to "RIL_INVALID_SMSC_ADDRESS", 111 to "RIL_MODEM_ERR",
        112 to "RIL_NETWORK_ERR", 113 to "RIL_INTERNAL_ERR",
        114 to "RIL_REQUEST_NOT_SUPPORTED", 115 to "RIL_INVALID_MODEM_STATE",
        116 to "RIL_NETWORK_NOT_READY", 117 to "RIL_OPERATION_NOT_ALLOWED",
        118 to "RIL_NO_RESOURCES", 119 to "RIL_CANCELLED",
        120 to "RIL_SIM_ABSENT",
        121 to "RIL_SIMULTANEOUS_SMS_AND_CALL_NOT_ALLOWED",
        122 to "RIL_ACCESS_BARRED", 123 to "RIL_BLOCKED_DUE_TO_CALL",
        124 to "RIL_GENERIC_ERROR", 135 to "RIL_NO_NETWORK_FOUND",
        138 to "SEND_FAILED_AFTER_MAX_RETRY",
        GATEWAY_NO_CALLBACK to "GATEWAY_NO_CALLBACK",
        GATEWAY_PAUSED to "GATEWAY_PAUSED"
    )

    /**
     * Unlisted codes still give a stable label, for example 42 gives "UNKNOWN_42".
     */
    fun label(code: Int): String = labels[code] ?: "UNKNOWN_$code"

    /** Description humaine courte en français. */
    fun describe(code: Int): String = when (code) {
        // Framework codes (1 to 33) and their RIL counterparts (100 and above) share a text where
        // the meaning is the same, such as 10 and 102.
        RADIO_OFF -> "radio coupée (mode avion ?)"
        NO_SERVICE -> "pas de réseau mobile"
        NULL_PDU -> "message invalide"
        LIMIT_EXCEEDED -> "limite d’envoi Android atteinte"
        6 -> "numéro bloqué par la liste FDN"
        7, 8 -> "numéro court non autorisé"
        INVALID_ARGUMENTS -> "paramètres invalides"
        23 -> "envoi annulé"
        9, 100 -> "radio indisponible"
        32 -> "aucune SIM SMS par défaut"
        20 -> "opération non autorisée"
        10, 102 -> "refusé par le réseau"
        17, 112 -> "erreur réseau"
        106 -> "trop d’envois rapprochés"
        120 -> "SIM absente"
        GENERIC_FAILURE -> "échec générique"
        GATEWAY_NO_CALLBACK -> "aucune réponse du modem"
        GATEWAY_PAUSED -> "passerelle en pause"
        else -> "code $code"
    }

    /**
     * Réussite réelle : le résultat doit être RESULT_OK.
     */
    fun isSuccess(code: Int): Boolean = code == OK
}
