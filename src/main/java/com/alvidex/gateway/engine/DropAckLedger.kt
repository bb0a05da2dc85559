/*
 * Keeps, per command id, a list of removed identifiers in private SharedPreferences until that
 * command is acknowledged. record merges the new identifiers into the stored comma-separated list
 * for the command, trims the ledger by dropping the entries with the smallest numeric ids, writes
 * synchronously with commit and returns the merged list. acknowledged deletes one command's entry
 * and clear empties the whole ledger. Every read-modify-write runs under the same lock, so calls
 * made in this process take turns.
 */
package com.alvidex.gateway.engine

import android.content.Context
import android.content.SharedPreferences

/**
 * Carnet local des identifiants retirés, rangés par identifiant de commande,
 * gardés jusqu'à leur confirmation.
 */
object DropAckLedger {

    private const val PREFS_NAME = "passerelle_drop_acks"

    private val lock = Any()

    const val MAX_ENTRIES = 50

    fun record(context: Context, commandId: Long, removedNow: List<String>): List<String> = synchronized(lock) {
        val prefs = prefs(context)
        val key = commandId.toString()
        val merged = merge(decode(prefs.getString(key, null)), removedNow)
        // Other keys keep only MAX_ENTRIES - 1 slots, leaving one for the current command; with 52
        // other keys, keep is 49 and 3 are dropped.
        val stale = staleKeys(prefs.all.keys.filter { it != key }, MAX_ENTRIES - 1)
        val editor = prefs.edit()
        // Au plus MAX_ENTRIES commandes : les plus anciennes partent.
        for (staleKey in stale) editor.remove(staleKey)

        if (merged.isEmpty()) editor.remove(key) else editor.putString(key, encode(merged))
        editor.commit()
        merged
    }

    fun acknowledged(context: Context, commandId: Long) {
        synchronized(lock) {
            val prefs = prefs(context)
            prefs.edit().remove(commandId.toString()).commit()
        }
    }

    /** Efface tout le carnet. */
    fun clear(context: Context) {
        synchronized(lock) {
            val prefs = prefs(context)
            prefs.edit().clear().commit()
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun merge(previous: List<String>, removedNow: List<String>): List<String> =
        (previous + removedNow).filter { it.isNotBlank() }.distinct().take(1_000)

    /** Clés à retirer pour n'en garder que [keep], les plus petits identifiants d'abord. */
    fun staleKeys(keys: Collection<String>, keep: Int): List<String> {
        if (keys.size <= keep) return emptyList()
        // Non-numeric keys sort as Long.MIN_VALUE, so they are dropped before any numeric key.
        return keys.sortedBy { it.toLongOrNull() ?: Long.MIN_VALUE }
            .take(keys.size - keep.coerceAtLeast(0))
    }

    fun encode(ids: List<String>): String = ids.joinToString(",")

    fun decode(value: String?): List<String> =
        value?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
}
