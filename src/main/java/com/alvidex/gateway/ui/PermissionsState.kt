package com.alvidex.gateway.ui

/** UI model of the four permissions the gateway needs. */
data class PermissionsState(
    val sms: Boolean = false,
    val phone: Boolean = false,
    val notifications: Boolean = false,
    val battery: Boolean = false,
) {
    /**
     * True only when all four permissions are granted; gates leaving the Permissions screen.
     */
    val allGranted: Boolean get() = sms && phone && notifications && battery
}
