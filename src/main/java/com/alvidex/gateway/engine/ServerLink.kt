package com.alvidex.gateway.engine

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.core.content.edit

import com.alvidex.gateway.device.DeviceInfo
import com.alvidex.gateway.net.ApiClient

/**
 * Pause côté appareil quand le serveur ne répond plus : la décision revient à [OfflinePause],
 * cet objet n'en fait que le câblage Android (mémoire persistante, écoute des échanges).
 *
 * L'état (dernier échange réussi, handback dû) survit aux redémarrages du processus.
 *
 * MÉMOIRE PERSISTANTE : on mémorise aussi le compteur de démarrages du téléphone, car
 * SystemClock.elapsedRealtime() repart de ZÉRO au reboot ; la valeur restaurée n'a de sens
 * que rapportée au démarrage pendant lequel elle a été prise.
 */
object ServerLink {
    private const val PREFS = "passerelle_link"
    private const val KEY_LAST_SUCCESS = "last_success_elapsed"
    private const val KEY_BOOT = "boot_count"
    private const val KEY_HANDBACK = "handback_due"

    /** Écart minimal entre deux écritures du dernier échange (hors retour de main). */
    private const val PERSIST_STEP_MS = 5000L

    private val pause = OfflinePause()
    private val lock = Any()

    @Volatile
    private var prefs: SharedPreferences? = null
    private var appContext: Context? = null
    private var bootCount: Int? = null
    private var persistedSuccess = 0L

    /** Charge l'état persisté et s'abonne aux échanges réussis de l'API. Idempotent. */
    fun init(context: Context) {
        // Unsynchronized fast path relies on prefs being volatile and assigned last, after the
        // other fields are set.
        if (prefs != null) return // vite : déjà chargé
        synchronized(lock) {
            if (prefs != null) return
            val app = context.applicationContext
            val sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val boot = DeviceInfo.bootCount(app)
            val now = SystemClock.elapsedRealtime()
            // The saved elapsed timestamp and boot count are read only if present, so a missing
            // key becomes null rather than a default value.
            pause.restore(
                pause.restorable(
                    if (sp.contains(KEY_LAST_SUCCESS)) sp.getLong(KEY_LAST_SUCCESS, 0L) else null,
                    if (sp.contains(KEY_BOOT)) sp.getInt(KEY_BOOT, -1) else null,
                    boot, now,
                ),
                sp.getBoolean(KEY_HANDBACK, false),
            )
            // Aligns the write throttle with what is already on disk, so the first success after
            // startup is not written again needlessly.
            persistedSuccess = pause.lastSuccessElapsed ?: 0L
            appContext = app
            bootCount = boot
            // Assigned last so that a reader passing the fast-path check sees every other field
            // already initialized.
            prefs = sp
            // Chaque échange réussi reporte la pause.
            ApiClient.exchangeListener = ::onExchangeSucceeded
        }
    }

    /** Un échange vient de réussir (au plus une écriture disque toutes les 5 s, sauf au retour de main). */
    fun onExchangeSucceeded() {
        val now = SystemClock.elapsedRealtime()
        val returnedRequested: Boolean
        synchronized(lock) {
            // Computed under the lock; the sync request below is issued outside it so that
            // GatewayService is never called while the lock is held.
            returnedRequested = pause.onSuccess(now)
            prefs?.let { sp ->
                if (returnedRequested) {
                    // Retour de main : écrit immédiatement le handback dû + dernier échange.
                    sp.edit(commit = true) {
                        // Written synchronously so that the handback flag survives a process kill
                        // right after the return of control.
                        putBoolean(KEY_HANDBACK, true); putLong(KEY_LAST_SUCCESS, now); bootCount?.let { putInt(KEY_BOOT, it) }
                    }
                    persistedSuccess = now
                } else if (now - persistedSuccess >= PERSIST_STEP_MS || now < persistedSuccess) {
                    // Écriture espacée ; un `now` < `persistedSuccess` indique une horloge remise à zéro.
                    sp.edit {
                        putLong(KEY_LAST_SUCCESS, now); bootCount?.let { putInt(KEY_BOOT, it) }
                    }
                    persistedSuccess = now
                }
            }
        }
        if (returnedRequested) {
            // appContext is null before init, and in that case no sync is requested.
            appContext?.let { ctx -> GatewayService.requestSync(ctx) }
        }
    }

    fun canStartSend(): Boolean = synchronized(lock) {
        pause.canStartSend(SystemClock.elapsedRealtime())
    }

    fun isPaused(): Boolean = synchronized(lock) {
        pause.isPaused(SystemClock.elapsedRealtime())
    }

    val handbackDue: Boolean
        get() = synchronized(lock) { pause.handbackDue }

    /** Un keepalive est-il dû avec ce réveil ? */
    fun needsKeepAlive(lastAttemptElapsed: Long?, hasPending: Boolean): Boolean = synchronized(lock) {
        pause.needsKeepAlive(SystemClock.elapsedRealtime(), lastAttemptElapsed, hasPending)
    }

    /** Le retour de main a été effectué : efface l'indicateur, en mémoire et sur disque. */
    fun handbackDone() {
        synchronized(lock) {
            pause.handbackDone()
            // Synchronous write: otherwise a restart could restore a handback that had already
            // been performed.
            prefs?.edit(commit = true) { putBoolean(KEY_HANDBACK, false) }
        }
    }

    /** Remet l'état à zéro et vide la mémoire persistante. */
    fun reset() {
        synchronized(lock) {
            pause.reset()
            persistedSuccess = 0L
            // clear() also removes the boot count, so the next init restores no previous state.
            prefs?.edit(commit = true) { clear() }
        }
    }
}
