@file:JvmName("GatewayServiceKt")

package com.alvidex.gateway.engine

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.alvidex.gateway.R

/**
 * Crée le canal de notification de la passerelle s'il n'existe pas encore.
 */
fun createNotificationChannel(context: Context) {
    // Without a manager nothing is created.
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    // An existing channel is left untouched, so its user settings are kept.
    if (manager.getNotificationChannel("passerelle") != null) return
    val channel = NotificationChannel(
        "passerelle",
        context.getString(R.string.notif_channel_name),
        NotificationManager.IMPORTANCE_LOW
    ).apply {
        description = context.getString(R.string.notif_channel_description)
        setShowBadge(false)
    }
    manager.createNotificationChannel(channel)
}
