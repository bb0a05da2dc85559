package com.alvidex.gateway.data

/**
 * Live-Daten des Geräts. Bis auf App-Version und SMS-Limit ist jedes Feld optional
 * (unbekannt ⇒ null).
 */
data class Telemetry(
    val batteryLevel: Int?,
    val batteryCharging: Boolean?,
    val networkType: String?,
    val signalStrength: Int?,
    val batteryOptimized: Boolean?,
    val fcmConnected: Boolean?,
    val fcmToken: String?,
    val appVersion: String,
    /** SMS-Limit aus den Global-Settings des Geräts. */
    val smsLimit: SmsLimit,
)
