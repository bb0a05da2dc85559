package com.alvidex.gateway.ui

/** UI state for the sign-out dialogs. Immutable; copy to update. */
data class LogoutUiState(
    val busy: Boolean = false,
    val error: String? = null,
)
