/*
 * Holds one SIM's slot number, carrier and display name as plain values.
 */
package com.alvidex.gateway.device

data class SimSnapshot(val slot: Int, val carrier: String, val displayName: String)
