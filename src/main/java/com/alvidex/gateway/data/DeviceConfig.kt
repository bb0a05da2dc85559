package com.alvidex.gateway.data

/** Réglages distants de l'appareil. */
data class DeviceConfig(
    val pollIntervalSeconds: Int? = null,
    val heartbeatIntervalSeconds: Int? = null,
    val batchSize: Int? = null,
    val sendDelayMs: Int? = null,
)
