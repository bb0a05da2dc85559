package com.alvidex.gateway.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class ScreenSelectionTest {

    /**
     * The defaults give Home; each case changes one input to show which one decides the screen.
     */
    private fun screen(granted: Boolean = true, onboarded: Boolean = true, signedIn: Boolean = true, status: String? = "approved") =
        ScreenSelection.compute(granted, onboarded, signedIn, status)

    @Test
    fun permissionsThenSessionThenAccountStatusDecideTheScreen() {
        assertEquals(AppScreen.Permissions, screen(granted = false))
        assertEquals(AppScreen.Permissions, screen(onboarded = false))
        assertEquals(AppScreen.Auth, screen(signedIn = false))
        assertEquals(AppScreen.Home, screen())
        assertEquals(AppScreen.Rejected("disabled"), screen(status = "disabled"))
        assertEquals(AppScreen.Rejected("rejected"), screen(status = "rejected"))
        assertEquals(AppScreen.Pending, screen(status = "pending"))
        // No status yet counts as pending, not as refused.
        assertEquals(AppScreen.Pending, screen(status = null))
    }
}
