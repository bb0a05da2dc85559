package com.alvidex.gateway.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Session persistée : credentials, identité serveur, compte, SIMs, et réglages
 * reçus du serveur.
 *
 * Les secrets vont dans un [SecureStore]. Le reste reste en [SharedPreferences]
 * classiques. On ne chiffre QUE les secrets.
 */
class Session private constructor(context: Context) {

    private val appContext: Context = context

    val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Credentials en CACHE MÉMOIRE : lus une seule fois depuis le [SecureStore],
     * puis servis depuis la mémoire.
     *
     * Le flag [credentialsLoaded] distingue « jamais lu » de « lu = null » (non connecté).
     */
    @Volatile private var cachedCredentials: String? = null
    @Volatile private var credentialsLoaded: Boolean = false

    /** Credentials, en clair en mémoire (chiffrés en stockage). */
    val credentials: String?
        get() {
            // Double-checked load: the volatile flag lets later reads skip the lock, and the
            // second test under the lock stops two threads from both reading the secure store.
            if (!credentialsLoaded) {
                @Suppress("SynchronizedOnThis")
                synchronized(this) {
                    if (!credentialsLoaded) {
                        // A null result still sets the flag, so a signed-out session is not
                        // re-read from the secure store on every call.
                        cachedCredentials = SecureStore.get(appContext, SECURE_CREDENTIALS)
                        credentialsLoaded = true
                    }
                }
            }
            return cachedCredentials
        }

    /**
     * Both conditions are needed: the flag alone stays true if the secure store loses the
     * credentials, and the credentials alone do not show the sign-in was finished.
     */
    val signedIn: Boolean get() = prefs.getBoolean(KEY_SIGNED_IN, false) && credentials != null

    val username: String? get() = prefs.getString(KEY_USERNAME, null)

    val deviceUuid: String? get() = prefs.getString(KEY_DEVICE_UUID, null)

    /** Statut du compte (« pending » par défaut à l'inscription). */
    var accountStatus: String?
        get() = prefs.getString(KEY_ACCOUNT_STATUS, null)
        set(value) {
            // écriture uniquement si la valeur change : évite un I/O disque (commit)
            // à chaque appel répété sans changement
            if (value == accountStatus) return
            // commit writes to disk synchronously, so the status is stored before the setter
            // returns; apply would return before the write.
            prefs.edit(commit = true) { putString(KEY_ACCOUNT_STATUS, value) }
        }

    /**
     * Opt-in pour traiter les jobs. Vrai par défaut ; remis à vrai à l'inscription
     * et à la déconnexion.
     */
    var gatewayEnabled: Boolean
        get() = prefs.getBoolean(KEY_GATEWAY_ENABLED, true)
        set(value) = prefs.edit(commit = true) { putBoolean(KEY_GATEWAY_ENABLED, value) }

    /** L'accueil a-t-il été vu ? */
    var onboardingDone: Boolean
        get() = prefs.getBoolean(KEY_ONBOARDING_DONE, false)
        set(value) = prefs.edit { putBoolean(KEY_ONBOARDING_DONE, value) }

    /**
     * Notice destinée à l'écran de connexion lorsqu'une session est
     * automatiquement déconnectée. S'efface dès que l'utilisateur se reconnecte.
     */
    var authNotice: String?
        get() = prefs.getString(KEY_AUTH_NOTICE, null)
        set(value) = prefs.edit {
            if (value == null) remove(KEY_AUTH_NOTICE) else putString(KEY_AUTH_NOTICE, value)
        }

    /** Intervalle de poll (secondes) — réglé par le serveur. */
    val pollIntervalSeconds: Int get() = prefs.getInt(KEY_POLL, DEFAULT_POLL_SECONDS)

    /** Intervalle de heartbeat (secondes) — défaut 60 s. */
    val heartbeatIntervalSeconds: Int get() = prefs.getInt(KEY_HEARTBEAT, DEFAULT_HEARTBEAT_SECONDS)

    /** Taille des lots de SMS — réglée par le serveur, défaut 20. */
    val batchSize: Int get() = prefs.getInt(KEY_BATCH, DEFAULT_BATCH_SIZE)

    /**
     * Délai (ms) entre deux envois de SMS de la même boucle — réglé par le serveur.
     * 0 (défaut) = pas d'attente.
     */
    val sendDelayMs: Int get() = prefs.getInt(KEY_SEND_DELAY, 0)

    /**
     * Réglages (intervalles…, taille de lot) reçus du serveur. Mises à jour
     * BORNÉES défensivement : une valeur aberrante du serveur est ignorée
     * (la valeur courante est gardée), jamais appliquée brute.
     */
    fun applyConfig(config: DeviceConfig?) {
        if (config == null) return
        prefs.edit {
            // Each setting is written only if present and within bounds; a pollIntervalSeconds of
            // 2 or 7200 is skipped and the stored value, or the default, stays.
            config.pollIntervalSeconds?.takeIf { it in 5..3600 }?.let { putInt(KEY_POLL, it) }
            config.heartbeatIntervalSeconds?.takeIf { it in 10..3600 }
                ?.let { putInt(KEY_HEARTBEAT, it) }
            // A batchSize of 0 or 500 is ignored, so a batch always holds between 1 and 100 SMS.
            config.batchSize?.takeIf { it in 1..100 }?.let { putInt(KEY_BATCH, it) }
            // Un délai manquant garde le réglage courant ; jamais négatif, plafonné 60 s.
            config.sendDelayMs?.takeIf { it >= 0 }?.let { putInt(KEY_SEND_DELAY, it.coerceAtMost(60_000)) }
        }
    }

    // Décalage d'horloge serveur ↔ appareil (signé, en ms). 0 = jamais réglé.
    // Effacé à la déconnexion.
    var clockOffsetMs: Long
        get() = prefs.getLong(KEY_CLOCK_OFFSET, 0L)
        set(value) = prefs.edit { putLong(KEY_CLOCK_OFFSET, value) }

    /**
     * Id de scellement (« claim ») du dernier contrôle. Effacé à l'inscription
     * et à la déconnexion.
     */
    var jobsClaimId: String?
        get() = prefs.getString(KEY_JOBS_CLAIM, null)
        set(value) = prefs.edit(commit = true) {
            if (value == null) remove(KEY_JOBS_CLAIM) else putString(KEY_JOBS_CLAIM, value)
        }

    /** Jeton Firebase Cloud Messaging, stocké chiffré. */
    var fcmToken: String?
        get() = SecureStore.get(appContext, SECURE_FCM_TOKEN)
        set(value) {
            // n'écrit que si la valeur change (évite I/O + re-chiffrement)
            if (value == fcmToken) return
            SecureStore.put(appContext, SECURE_FCM_TOKEN, value)
        }

    /** Empreinte des SIM associées au compte ; null si absente. */
    var simFingerprint: String?
        get() = prefs.getString(KEY_SIM_FINGERPRINT, null)
        set(value) = prefs.edit {
            if (value == null) remove(KEY_SIM_FINGERPRINT) else putString(KEY_SIM_FINGERPRINT, value)
        }

    fun saveAuth(credentials: String, deviceUuid: String?, username: String, accountStatus: String?, config: DeviceConfig?, simFingerprint: String?) {
        // Credentials go to the secure store before the memory cache is set, so the cache never
        // holds credentials that were not stored.
        SecureStore.put(appContext, SECURE_CREDENTIALS, credentials) // chiffré
        // Met à jour le cache MÉMOIRE immédiatement :
        // évite d'écrire puis de relire aussitôt, et rend la valeur visible tout de suite.
        synchronized(this) {
            cachedCredentials = credentials
            credentialsLoaded = true
        }
        // This runs in its own edit before the commit below, so the settings are applied even if
        // that commit fails.
        applyConfig(config) // intervalles de poll + taille de lot si fournis à la connexion
        prefs.edit(commit = true) {
            putString(KEY_USERNAME, username).putString(KEY_DEVICE_UUID, deviceUuid)
            // A missing status falls back to "pending".
            putString(KEY_ACCOUNT_STATUS, accountStatus ?: "pending")
            putBoolean(KEY_GATEWAY_ENABLED, true) // (ré)inscription → on traite à nouveau
            // A null fingerprint clears the stored one, so a fingerprint from an earlier account
            // never stays.
            if (simFingerprint != null) putString(KEY_SIM_FINGERPRINT, simFingerprint) else remove(KEY_SIM_FINGERPRINT)
            remove(KEY_AUTH_NOTICE)
            remove(KEY_JOBS_CLAIM) // nouvelle identité : pas d'id de contrôle orphelin
            // Written last in the same commit, so signedIn only becomes true together with the
            // identity fields.
            putBoolean(KEY_SIGNED_IN, true)
        }
    }

    /**
     * Efface uniquement la session locale. Un message optionnel peut être réservé
     * à la page de connexion au lieu d'être affiché immédiatement par un écran
     * authentifié.
     */
    fun clearAuth(authNoticeMessage: String? = null) {
        // Credentials are cleared before the flag below, so signedIn is false from this point even
        // if the commit fails.
        SecureStore.put(appContext, SECURE_CREDENTIALS, null)
        synchronized(this) {
            cachedCredentials = null
            // The flag stays true with a null cache, so later reads return null at once and do not
            // read the secure store again.
            credentialsLoaded = true
        }
        prefs.edit(commit = true) {
            remove(KEY_USERNAME)
            remove(KEY_DEVICE_UUID)
            remove(KEY_ACCOUNT_STATUS)
            remove(KEY_SIM_FINGERPRINT)
            // Clearing it brings back 0, meaning "never set", for the next account.
            remove(KEY_CLOCK_OFFSET)
            remove(KEY_JOBS_CLAIM)
            putBoolean(KEY_GATEWAY_ENABLED, true) // réinitialise l'opt-in pour la prochaine inscription
            if (authNoticeMessage == null) {
                remove(KEY_AUTH_NOTICE)
            } else {
                putString(KEY_AUTH_NOTICE, authNoticeMessage)
            }
            // Server settings (poll, heartbeat, batch, delay) and onboardingDone are not removed
            // and carry over to the next sign-in.
            putBoolean(KEY_SIGNED_IN, false)
        }
    }

    companion object {
        /** Valeurs par défaut des réglages serveur. */
        const val DEFAULT_POLL_SECONDS = 30
        const val DEFAULT_HEARTBEAT_SECONDS = 60
        const val DEFAULT_BATCH_SIZE = 20

        const val PREFS_NAME = "passerelle_session"
        private const val SECURE_CREDENTIALS = "credentials"
        private const val KEY_SIGNED_IN = "signed_in"
        private const val KEY_USERNAME = "username"
        private const val KEY_DEVICE_UUID = "device_uuid"
        private const val KEY_ACCOUNT_STATUS = "account_status"
        private const val KEY_GATEWAY_ENABLED = "gateway_enabled"
        private const val KEY_ONBOARDING_DONE = "onboarding_done"
        private const val KEY_AUTH_NOTICE = "auth_notice"
        private const val KEY_POLL = "poll_interval"
        private const val KEY_HEARTBEAT = "heartbeat_interval"
        private const val KEY_BATCH = "batch_size"
        private const val KEY_SEND_DELAY = "send_delay_ms"
        private const val KEY_CLOCK_OFFSET = "clock_offset_ms"
        private const val KEY_JOBS_CLAIM = "jobs_claim_id"
        private const val SECURE_FCM_TOKEN = "fcm_token"
        private const val KEY_SIM_FINGERPRINT = "sim_fingerprint"

        @Volatile private var instance: Session? = null

        /**
         * Double-checked singleton; the application context is kept, so no Activity is held past
         * its lifetime.
         */
        fun get(context: Context): Session =
            instance ?: synchronized(this) {
                instance ?: Session(context.applicationContext).also { instance = it }
            }
    }
}
