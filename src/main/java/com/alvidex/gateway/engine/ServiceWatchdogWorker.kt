package com.alvidex.gateway.engine

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.alvidex.gateway.data.AccountStatus
import com.alvidex.gateway.data.Session
import com.alvidex.gateway.net.ApiException

import java.util.concurrent.TimeUnit

/**
 * Filet de sécurité périodique (WorkManager, ~15 min) : rattrape un foreground service qui se
 * serait arrêté en silence. Si la passerelle peut tourner mais ne tourne pas, on la redémarre ;
 * un compte bloqué reçoit en plus un "heartbeat".
 */
class ServiceWatchdogWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val session = Session.get(ctx)
        // A signed-out session is not an error: success keeps the periodic schedule without a
        // retry.
        if (!session.signedIn) return Result.success()
        return try {
            // The heartbeat is sent before the guard check, so a blocked account reports in even
            // when the gateway must not run.
            if (AccountStatus.isBlocked(session.accountStatus)) {
                GatewaySync.heartbeat(ctx)
            }
            // Relance seulement si la garde l'autorise.
            if (GatewayGuard.canRun(ctx)) {
                // requestSync is called even if the service was already running, so a stalled
                // service still receives a wake-up.
                if (!GatewayService.isRunning()) GatewayService.start(ctx)
                GatewayService.requestSync(ctx)
            }
            Result.success()
        } catch (e: ApiException) {
            // An authorization failure is handed to GatewaySync; success rather than retry leaves
            // the pace to the next 15-minute tick.
            if (e.isUnauthorized) GatewaySync.onUnauthorized(ctx)
            Result.success() // pas de relance agressive : le prochain tick repassera
        } catch (e: Exception) {
            Log.w(TAG, "Contrôle impossible, nouvel essai au prochain passage", e)
            Result.success()
        }
    }

    companion object {
        private const val TAG = "Watchdog"
        private const val WORK_NAME = "passerelle_watchdog"
        private const val INTERVAL_MINUTES = 15L

        /** Planifie le watchdog (idempotent : KEEP ne réplanifie pas). */
        fun schedule(context: Context) {
            try {
                // 15 minutes is the minimum WorkManager period for periodic work.
                val request = PeriodicWorkRequest.Builder(
                    ServiceWatchdogWorker::class.java, INTERVAL_MINUTES, TimeUnit.MINUTES,
                ).setConstraints(Constraints.Builder().build()) // aucune contrainte
                    .build()
                // KEEP keeps an existing schedule, so repeated calls do not reset the interval.
                WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
            } catch (e: Exception) {
                Log.w(TAG, "Planification impossible", e)
            }
        }

        /** Annule le watchdog planifié. */
        fun cancel(context: Context) {
            try {
                WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
            } catch (e: Exception) {
                Log.w(TAG, "Annulation impossible", e)
            }
        }
    }
}
