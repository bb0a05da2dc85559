/*
 * Shows one screen at a time, chosen by the view model's screen flow, and animates between
 * screens. Each route function collects only the flows its screen needs, from MainViewModel and
 * the shared GatewayStatus object, and passes model method references back as event callbacks. All
 * collection uses collectAsStateWithLifecycle, so it pauses while the lifecycle is below STARTED.
 * The view model is told about start, stop and resume through lifecycle effects. The logout
 * dialogs sit over whichever screen is showing.
 */
package com.alvidex.gateway.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.alvidex.gateway.engine.GatewayStatus
import com.alvidex.gateway.ui.components.LogoutDialogs
import com.alvidex.gateway.ui.screens.AuthScreen
import com.alvidex.gateway.ui.screens.HomeScreen
import com.alvidex.gateway.ui.screens.PendingScreen
import com.alvidex.gateway.ui.screens.PermissionsScreen
import com.alvidex.gateway.ui.screens.RejectedScreen
import com.alvidex.gateway.ui.theme.StColors

@Composable
fun AppRoot(model: MainViewModel = viewModel()) {
    val screen by model.screen.collectAsStateWithLifecycle()

    // Tell the view model when the lifecycle starts, and when it stops or the effect is disposed.
    LifecycleStartEffect(model) {
        // Runs on each ON_START, and again if the model key changes, so onStart and onStop always
        // come in pairs.
        model.onStart()
        // Runs on ON_STOP, and also when the effect leaves composition without a stop event.
        onStopOrDispose { model.onStop() }
    }
    // Notify the view model on every resume.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.onResume() }

    // Box draws its children in declaration order, so LogoutDialogs, declared after
    // AnimatedContent, is drawn above every route.
    Box(modifier = Modifier.fillMaxSize().background(StColors.background), contentAlignment = Alignment.TopStart) {
        // Route change: fade plus a subtle scale-in.
        AnimatedContent(
            targetState = screen,
            transitionSpec = {
                (fadeIn(tween(420, delayMillis = 80)) +
                    scaleIn(animationSpec = tween(420, easing = FastOutSlowInEasing),
                        initialScale = 0.98f)) togetherWith
                    fadeOut(tween(200))
            },
            label = "screen",
            // contentKey = route type only, so state changes within one route
            // swap in place without re-running the transition.
            contentKey = { it::class },
        ) { s ->
            when (s) {
                // Permissions, Auth, Pending and Home carry no data. Rejected is matched by type
                // so that its status can be passed on. Because of contentKey, a change from one
                // Rejected status to another updates the screen in place without animating.
                AppScreen.Permissions -> PermissionsRoute(model)
                AppScreen.Auth -> AuthRoute(model)
                AppScreen.Pending -> PendingRoute(model)
                is AppScreen.Rejected -> RejectedRoute(model, s.status)
                AppScreen.Home -> HomeRoute(model)
            }
        }

        // Global logout result dialogs.
        val logoutState by model.logoutState.collectAsStateWithLifecycle()
        // Retrying calls logout again. Dismissing clears the error through the model.
        LogoutDialogs(logoutState, onRetry = model::logout, onDismiss = model::dismissLogoutError)
    }
}

@Composable
private fun PermissionsRoute(model: MainViewModel) {
    // Only this route reads permissions, so permission updates recompose this screen alone.
    val perms by model.permissions.collectAsStateWithLifecycle()
    PermissionsScreen(
        state = perms,
        onRefresh = model::refreshPermissions,
        onContinue = model::finishOnboarding,
    )
}

@Composable
private fun AuthRoute(model: MainViewModel) {
    val a by model.auth.collectAsStateWithLifecycle()
    AuthScreen(
        state = a,
        onLogin = model::login,
        onRegister = model::register,
        onClearMessages = model::clearAuthMessages,
    )
}

@Composable
private fun PendingRoute(model: MainViewModel) {
    val username by model.username.collectAsStateWithLifecycle()
    val pollError by model.pollError.collectAsStateWithLifecycle()
    // Connection state comes straight from the GatewayStatus object, not the view model, so
    // Pending and Home read the same shared value.
    val conn by GatewayStatus.state.collectAsStateWithLifecycle()
    val dev by model.device.collectAsStateWithLifecycle()
    // Positional arguments: their order must match PendingScreen's parameter order.
    PendingScreen(username, conn, dev, pollError, model::logout)
}

@Composable
private fun RejectedRoute(model: MainViewModel, status: String) {
    val username by model.username.collectAsStateWithLifecycle()
    val pollError by model.pollError.collectAsStateWithLifecycle()
    RejectedScreen(status, username, pollError, model::logout)
}

@Composable
private fun HomeRoute(model: MainViewModel) {
    val username by model.username.collectAsStateWithLifecycle()
    val gatewayEnabled by model.gatewayEnabled.collectAsStateWithLifecycle()
    val dev by model.device.collectAsStateWithLifecycle()
    val conn by GatewayStatus.state.collectAsStateWithLifecycle()
    // The queue, log and daily counters are all read directly from GatewayStatus. They recompose
    // HomeScreen only while this route is showing.
    val queued by GatewayStatus.queued.collectAsStateWithLifecycle()
    val log by GatewayStatus.log.collectAsStateWithLifecycle()
    val sent by GatewayStatus.sentToday.collectAsStateWithLifecycle()
    val delivered by GatewayStatus.deliveredToday.collectAsStateWithLifecycle()
    val failed by GatewayStatus.failedToday.collectAsStateWithLifecycle()
    val inbound by GatewayStatus.inboundToday.collectAsStateWithLifecycle()
    // Named arguments keep the four daily counters from being swapped by position.
    HomeScreen(
        username = username,
        state = conn,
        queued = queued,
        gatewayEnabled = gatewayEnabled,
        sentToday = sent,
        deliveredToday = delivered,
        failedToday = failed,
        inboundToday = inbound,
        log = log,
        device = dev,
        onGatewayEnabledChange = model::setGatewayEnabled,
        onLogout = model::logout,
    )
}
