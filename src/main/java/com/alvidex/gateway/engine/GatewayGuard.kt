package com.alvidex.gateway.engine

import android.content.Context
import com.alvidex.gateway.data.AccountStatus
import com.alvidex.gateway.data.Session
import com.alvidex.gateway.util.PermissionsHelper

/**
 * Garde unique pour la passerelle en avant-plan : connecté, activé, autorisé
 * par l'abonnement et équipé. Le récepteur de boot l'applique aussi avant de
 * joindre le service.
 */
object GatewayGuard {

    /**
     * Checks go from cheapest to costliest, and a closing in progress stops everything first.
     */
    fun canRun(context: Context): Boolean {
        val session = Session.get(context)
        // Rien pendant une fermeture en cours.
        return !GatewaySync.isClosing() &&
            session.signedIn &&
            session.gatewayEnabled &&
            AccountStatus.allowsGateway(session.accountStatus) &&
            PermissionsHelper.canRunGateway(context)
    }
}
