package com.alvidex.gateway.data

import android.content.Context
import androidx.core.content.edit
import java.util.UUID

/**
 * Identifiant local d'une installation.
 *
 * Il est généré aléatoirement et conservé dans les préférences, sans
 * utiliser SSAID, l'IMEI, le numéro de série ni une autre identité matérielle.
 */
object InstallId {
    private const val PREFS_NAME = "passerelle_install"
    private const val KEY_INSTALL_ID = "install_id"
    private val UUID_PATTERN = Regex(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"
    )

    private val lock = Any()
    @Volatile private var cached: String? = null

    fun get(context: Context): String {
        // This fast path skips the lock once a value is cached; @Volatile makes the cached write
        // visible to other threads.
        cached?.let { return it }
        return synchronized(lock) {
            // The cache is checked again under the lock, so two racing first calls share one
            // identifier.
            cached ?: run {
                val preferences = context.applicationContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val stored = preferences.getString(KEY_INSTALL_ID, null)
                val resolved = resolve(stored) { UUID.randomUUID().toString() }
                // A write happens only for a new or normalised value; commit is synchronous, so
                // the identifier is on disk before it is returned.
                if (resolved != stored) {
                    preferences.edit(commit = true) { putString(KEY_INSTALL_ID, resolved) }
                }
                cached = resolved
                resolved
            }
        }
    }

    /**
     * Conserve un identifiant déjà valide (normalisé) et remplace un
     * identifiant absent ou invalide par une valeur nouvellement générée.
     */
    fun resolve(stored: String?, generate: () -> String): String =
        normalize(stored) ?: normalize(generate())
            ?: error("install_id généré invalide")

    /**
     * Example: " 0A1B...-...  " is trimmed and lowercased before matching; uppercase UUIDs are
     * accepted this way.
     */
    fun normalize(value: String?): String? =
        value?.trim()?.lowercase()?.takeIf(UUID_PATTERN::matches)
}
