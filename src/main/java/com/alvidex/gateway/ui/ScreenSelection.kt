package com.alvidex.gateway.ui

import com.alvidex.gateway.data.AccountStatus

/**
 * Pure decision tree that maps the current permission/session/account/onboarding state onto
 * the screen the app should show.
 */
object ScreenSelection {
    /**
     * A null or unrecognised status falls through to Pending.
     */
    fun compute(
        permissionsGranted: Boolean,
        onboardingDone: Boolean,
        signedIn: Boolean,
        accountStatus: String?,
    ): AppScreen = when {
        // Permissions and onboarding come first, so even a signed-in user returns here.
        !permissionsGranted || !onboardingDone -> AppScreen.Permissions
        !signedIn -> AppScreen.Auth
        accountStatus == "approved" -> AppScreen.Home
        // The !! relies on isBlocked returning false for null.
        AccountStatus.isBlocked(accountStatus) -> AppScreen.Rejected(accountStatus!!)
        else -> AppScreen.Pending
    }
}
