package com.alvidex.gateway.device

/** Photographie de l'appareil. */
data class DeviceSnapshot(
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val sdk: Int,
    val batteryLevel: Int?,
    val charging: Boolean,
    val sims: List<SimSnapshot>?
)
