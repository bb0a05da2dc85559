package com.alvidex.gateway.data

import android.database.Cursor

// Helpers de lecture tolérants aux colonnes NULL.
private fun Cursor.intOrNull(column: String): Int? {
    // The lookup throws when the column is absent; only a SQL NULL value maps to null.
    val idx = getColumnIndexOrThrow(column)
    return if (isNull(idx)) null else getInt(idx)
}

private fun Cursor.longOrNull(column: String): Long? {
    val idx = getColumnIndexOrThrow(column)
    return if (isNull(idx)) null else getLong(idx)
}
