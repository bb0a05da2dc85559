package com.alvidex.gateway.net

import java.io.IOException

/**
 * Erreur de communication avec le backend, toujours porteuse d'un message en français
 * exploitable tel quel dans l'interface.
 *
 * - [code] : identifiant de l'erreur.
 * - [httpStatus] : 0 si l'erreur n'a pas de statut HTTP, sinon statut HTTP.
 */
class ApiException(
    val code: String,
    override val message: String,
    val httpStatus: Int,
) : IOException(message) {

    /**
     * Only status 401 counts; a "device_revoked" code sent with a different status does not.
     */
    val isUnauthorized: Boolean get() = httpStatus == 401

    /** La charge a été refusée (422/400) : inutile de la rejouer telle quelle. */
    val isRejected: Boolean get() = httpStatus == 422 || httpStatus == 400

    /** Erreur de transport (aucune réponse reçue). */
    val isNetwork: Boolean get() = httpStatus == 0 && code == NETWORK_ERROR

    /**
     * These codes are produced locally by ApiClient, never read from a server error body.
     */
    companion object {
        const val INVALID_RESPONSE = "invalid_response"
        const val NETWORK_ERROR = "network_error"
    }
}
