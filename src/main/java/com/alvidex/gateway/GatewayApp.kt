package com.alvidex.gateway

import android.app.Application
import android.util.Log
import com.alvidex.gateway.data.Session
import com.alvidex.gateway.engine.GatewayGuard
import com.alvidex.gateway.engine.GatewayService
import com.alvidex.gateway.engine.GatewayStatus
import com.alvidex.gateway.engine.ServerLink
import com.alvidex.gateway.engine.ServiceWatchdogWorker
import com.alvidex.gateway.engine.createNotificationChannel
import java.security.KeyStore

/**
 * Initialisation de la Passerelle.
 *
 * 1. Nettoyage unique des anciennes données (préférences, base,
 *    clé Keystore).
 * 2. État de la passerelle et point de raccordement au serveur.
 * 3. Canal de notifications.
 * 4. Watchdog WorkManager si une session est active.
 * 5. Service de premier plan : uniquement si une session est active,
 *    que GatewayGuard l'autorise et qu'il ne tourne pas déjà.
 */
class GatewayApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // This runs before any other initialisation, so old preferences, database and key are gone
        // before anything starts.
        cleanLegacyData()

        GatewayStatus.init(this)

        // Point de raccordement au serveur.
        ServerLink.init(this)

        // A failure to create the channel must not abort startup; the result is dropped.
        runCatching { createNotificationChannel(this) }

        // Scheduling gardé par la session : aucune inscription WorkManager
        // ni service de premier plan pour un appareil non inscrit.
        if (Session.get(this).signedIn) {
            ServiceWatchdogWorker.schedule(this)
            // This avoids a second start when the service is already running, and also respects
            // the guard's veto.
            if (GatewayGuard.canRun(this) && !GatewayService.isRunning()) {
                GatewayService.start(this)
            }
        }
    }

    private fun cleanLegacyData() {
        val appPrefs = getSharedPreferences(PREFS_APP, MODE_PRIVATE)
        // The done flag is checked first, so the purge runs only once per install, until these
        // preferences are cleared.
        if (appPrefs.getBoolean(KEY_LEGACY_CLEANED, false)) return

        try {
            // Anciennes préférences.
            deleteSharedPreferences("gateluks_settings")
            deleteSharedPreferences("gateluks_secure")
            // Ancienne base.
            deleteDatabase("gateluks.db")
            // Ancienne clé Keystore.
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // The alias check keeps deleteEntry from running on a keystore that lacks the entry.
            if (ks.containsAlias(LEGACY_KEY_ALIAS)) ks.deleteEntry(LEGACY_KEY_ALIAS)
        } catch (e: Exception) {
            // Best effort : n'empêche pas le démarrage de l'application.
            Log.w("GatewayApp", "Nettoyage des anciennes données incomplet", e)
        }

        // The flag is set even when the purge threw, so a failing step is never retried on later
        // launches.
        appPrefs.edit().putBoolean(KEY_LEGACY_CLEANED, true).apply()
    }

    private companion object {
        const val PREFS_APP = "passerelle_app"
        const val KEY_LEGACY_CLEANED = "legacy_cleaned"
        const val LEGACY_KEY_ALIAS = "fr.gateluks.gateway.credentials"
    }
}
