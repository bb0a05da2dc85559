/*
 * Closed set of screens the app can show; ScreenSelection.compute picks one, and only Rejected
 * carries data.
 */
package com.alvidex.gateway.ui

sealed interface AppScreen {
    data object Permissions : AppScreen
    data object Auth : AppScreen
    data object Pending : AppScreen
    data class Rejected(val status: String) : AppScreen
    data object Home : AppScreen
}
