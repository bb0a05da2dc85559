package com.alvidex.gateway.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.alvidex.gateway.data.Session

/**
 * Relance la passerelle après un redémarrage du téléphone ou une mise à jour
 * de l'application.
 *
 * Conditions de relance :
 *   - l'utilisateur est connecté (session) : la sentinelle est ré-armée, et
 *   - la passerelle peut tourner (voir [GatewayGuard]) : le service est relancé.
 */
class BootReceiver : BroadcastReceiver() {

    /**
     * Manifest receiver with no lifecycle, so every step runs inline and any exception is caught
     * below.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Unrelated actions are ignored, and the quick boot action is matched by its string.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED &&
            action != "android.intent.action.QUICKBOOT_POWERON") return

        val app = context.applicationContext
        // A throw here would crash the receiver at boot, so everything sits inside the catch.
        try {
            GatewayStatus.init(app)

            // Signed-out users get neither the watchdog nor the service.
            if (!Session.get(app).signedIn) return   // pas connecté → rien

            // La sentinelle est ré-armée qu'on relance ou non la passerelle
            // juste après.
            ServiceWatchdogWorker.schedule(app)

            // The watchdog is already scheduled by this point, so a refused guard still leaves it
            // armed.
            if (!GatewayGuard.canRun(app)) return    // pas activée, pas autorisée, etc.

            GatewayStatus.info(
                if (action == Intent.ACTION_MY_PACKAGE_REPLACED)
                    "Relance après mise à jour de l’app"
                else "Relance après redémarrage du téléphone"
            )
            GatewayService.start(app)
        } catch (e: Exception) {
            // Ne jamais faire planter le récepteur au boot.
            Log.e("BootReceiver", "Relance automatique impossible", e)
        }
    }
}
