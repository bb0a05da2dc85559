package com.alvidex.gateway.data

/** Identité de l'appareil. */
data class DeviceIdentity(
    val name: String,
    val model: String,
    val manufacturer: String,
    val androidVersion: String,
    val appVersion: String,
    val fcmToken: String?,
    /** Identifiant stable d'installation (voir [InstallId]). */
    val installId: String? = null,
)
