package com.alvidex.gateway.data

/**
 * Protection de la numérotation des tentatives d'envoi.
 */
object AttemptGuard {

    /**
     * Une remise en file n'apporte la tentative suivante que si le serveur
     * annonce un numéro supérieur au dernier numéro déjà connu.
     *
     * Une absence d'information, d'un côté ou de l'autre, reste admise.
     */
    fun requeueDone(storedAttempt: Int?, incomingAttempt: Int?): Boolean =
        incomingAttempt == null ||
            storedAttempt == null ||
            incomingAttempt > storedAttempt
}
