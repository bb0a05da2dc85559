/*
 * Immutable auth screen state: a busy flag and optional error and info messages.
 */
package com.alvidex.gateway.ui

data class AuthUiState(
    val busy: Boolean = false,
    val error: String? = null,
    val info: String? = null,
)
