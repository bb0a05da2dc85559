package com.alvidex.gateway.fcm

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.alvidex.gateway.data.Session
import com.alvidex.gateway.engine.GatewayService

/**
 * Réception des messages FCM.
 *
 * L'arrivée d'un message réveille le serveur (heartbeat), demande les tâches en attente et,
 * si le moteur ne tourne pas, le relance.
 */
class PushService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Le contenu du message n'est pas lu : seule son arrivée compte.
        try {
            // Both requests run before the restart check, so they are issued even when the engine
            // is stopped.
            GatewayService.requestHeartbeat(applicationContext)
            GatewayService.requestJobs(applicationContext)
            // The engine is started only if it is not running, so repeated messages don't start it
            // twice.
            if (!GatewayService.isRunning()) {
                GatewayService.start(applicationContext)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Réveil impossible", e)
        }
    }

    /**
     * Le jeton a changé : il est gardé dans la session, et un heartbeat est demandé pour
     * l'envoyer au serveur.
     */
    override fun onNewToken(token: String) {
        saveToken(token)
    }

    /** L'inscription a abouti : le jeton suit le même chemin que [onNewToken]. */
    fun onRegistered(token: String) {
        saveToken(token)
    }

    private fun saveToken(token: String) {
        try {
            // The token is stored before the heartbeat request, so that heartbeat can send the new
            // value.
            Session.get(applicationContext).fcmToken = token

            // Heartbeat immédiat pour que le jeton parte au serveur sans attendre.
            GatewayService.requestHeartbeat(applicationContext)
        } catch (e: Exception) {
            Log.w(TAG, "Enregistrement du jeton impossible", e)
        }
    }

    private companion object {
        const val TAG = "PushService"
    }
}
