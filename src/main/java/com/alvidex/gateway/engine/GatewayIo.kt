package com.alvidex.gateway.engine

import android.content.BroadcastReceiver
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Travail lancé depuis un receiver du manifeste.
 *
 * `BroadcastReceiver.goAsync()` garde le processus le temps du travail. Une
 * seule file traite les tâches l'une après l'autre, et `finish()` part toujours.
 */
object GatewayIo {

    private const val TAG = "GatewayIo"

    /**
     * A single daemon thread runs broadcasts in order and never keeps the JVM alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "passerelle-receivers").apply { isDaemon = true }
    }

    fun runAsync(receiver: BroadcastReceiver, block: () -> Unit) {
        // goAsync can throw, for example outside onReceive, so the work still runs without a
        // pending result.
        val pending = try {
            receiver.goAsync() // échec toléré : on travaille sans résultat en attente
        } catch (_: Throwable) {
            null
        }

        try {
            executor.execute {
                try {
                    // Throwable is caught so one failing task never kills the shared thread.
                    block()
                } catch (error: Throwable) {
                    Log.e(TAG, "Erreur dans un receiver", error)
                } finally {
                    // finish runs in every case to release the broadcast, and its own failure is
                    // only logged.
                    try {
                        pending?.finish()
                    } catch (error: Exception) {
                        Log.w(TAG, "finish() a échoué", error)
                    }
                }
            }
        } catch (error: Throwable) {
            // If scheduling fails, the broadcast is still finished so the system does not wait on
            // it.
            Log.e(TAG, "Impossible de planifier le traitement", error)
            try {
                pending?.finish()
            } catch (_: Exception) {
            }
        }
    }
}
