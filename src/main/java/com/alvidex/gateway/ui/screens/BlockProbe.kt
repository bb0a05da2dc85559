package com.alvidex.gateway.ui.screens

/**
 * Reconnaît un refus silencieux d'autorisation : Android n'a montré aucune fenêtre, ce qui se
 * voit à l'indicateur « rationale » faux juste avant la demande et encore faux après un refus.
 * Une demande refusée de cette façon échouerait de nouveau : il faut passer par les paramètres.
 */
class BlockProbe {
    /** Sans échantillon, la demande est supposée avoir montré sa fenêtre. */
    private var rationaleBefore = true

    /** À appeler juste avant de lancer la demande. */
    fun beforeRequest(rationale: Boolean) {
        rationaleBefore = rationale
    }

    /**
     * Blocked only when the permission was refused and the rationale flag was false both just
     * before and just after the request.
     */
    fun isBlocked(granted: Boolean, rationaleNow: Boolean): Boolean =
        !granted && !rationaleBefore && !rationaleNow
}
