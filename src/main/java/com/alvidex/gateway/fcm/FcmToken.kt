package com.alvidex.gateway.fcm

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.alvidex.gateway.config.Branding
import java.util.concurrent.TimeUnit

/**
 * Récupère le jeton Firebase Cloud Messaging de cet appareil — s'il est configuré.
 *
 * Sans jeton, la passerelle reste en mode « sondage seul ».
 */
object FcmToken {

    private const val TAG = "FcmToken"

    /**
     * Jeton FCM de l'appareil, ou null si Firebase n'est pas configuré ou si la récupération
     * échoue. Bloquant (à appeler hors thread UI).
     */
    fun fetch(context: Context, timeoutSeconds: Long = 10): String? {
        // With no Firebase config the Firebase calls are never reached.
        if (!Branding.firebaseConfigured) return null
        return try {
            // FirebaseApp is only initialized when none exists yet; a null from initializeApp
            // means no usable options, so the token is skipped.
            if (FirebaseApp.getApps(context.applicationContext).isEmpty() &&
                FirebaseApp.initializeApp(context.applicationContext) == null
            ) {
                return null
            }
            val task = FirebaseMessaging.getInstance().token
            // The wait is bounded, so a stalled token request ends as a timeout exception caught
            // below; a blank token counts as absent.
            Tasks.await(task, timeoutSeconds, TimeUnit.SECONDS)?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            // Jeton indisponible : on continue en sondage.
            Log.i(TAG, "Jeton FCM indisponible (sondage seul) : ${e.javaClass.simpleName}")
            null
        }
    }
}
