/*
 * Shows the screen that asks for the gateway's permissions, and enables Continue only when the
 * caller's PermissionsState reports allGranted. Each runtime permission pairs a result launcher
 * with a BlockProbe. The probe gets the rationale flag before the request, then the grant result
 * and a fresh rationale flag after it, and its boolean answer is stored as that permission's
 * blocked flag. A blocked flag switches the card's button from a new request to a settings
 * shortcut. Every launcher callback and every ON_RESUME event calls onRefresh, so the caller
 * re-reads the real state after dialogs and after visits to system settings.
 */
package com.alvidex.gateway.ui.screens

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.alvidex.gateway.R
import com.alvidex.gateway.ui.PermissionsState
import com.alvidex.gateway.ui.components.PillButton
import com.alvidex.gateway.ui.components.PrimaryButton
import com.alvidex.gateway.ui.components.StCard
import com.alvidex.gateway.ui.components.StIcons
import com.alvidex.gateway.ui.components.Tag
import com.alvidex.gateway.ui.components.findActivity
import com.alvidex.gateway.ui.theme.StColors
import com.alvidex.gateway.util.PermissionsHelper

/**
 * Takes the permission status from state and reports through onRefresh and onContinue. The
 * composable keeps no grant status of its own, only the blocked flags, the autostart flag and the
 * probes.
 */
@Composable
fun PermissionsScreen(
    state: PermissionsState,
    onRefresh: () -> Unit,
    onContinue: () -> Unit
) {
    val context = LocalContext.current
    // Recomputed only when the context changes. The result can be null: shouldShowRationale takes
    // a nullable Activity and treats null as the worst case.
    val activity = remember(context) { context.findActivity() }

    // States staying alive across recompositions & config changes
    var smsBlocked by rememberSaveable { mutableStateOf(false) }
    // The blocked flags use rememberSaveable, so a permission judged blocked keeps its settings
    // button after rotation or activity recreation.
    var phoneBlocked by rememberSaveable { mutableStateOf(false) }
    var notificationsBlocked by rememberSaveable { mutableStateOf(false) }
    // Only changes the autostart card's tag; nothing else on the screen reads it.
    var autostartOpened by rememberSaveable { mutableStateOf(false) }

    // The probes use plain remember, not rememberSaveable, so their pre-request record is lost on
    // a configuration change. beforeRequest must run before each launch, so the probe holds the
    // rationale state from just before the dialog.
    val smsProbe = remember { BlockProbe() }
    val phoneProbe = remember { BlockProbe() }
    val notificationsProbe = remember { BlockProbe() }

    // Refresh the permission state whenever the screen returns to the foreground
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { onRefresh() }

    // The result map is ignored. Success is re-read through hasSmsPermissions(context), so the
    // blocked check covers the whole SMS group, not one entry of the map.
    val smsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
        smsBlocked = smsProbe.isBlocked(PermissionsHelper.hasSmsPermissions(context), activity.shouldShowRationale(*PermissionsHelper.SMS_PERMISSIONS))
        onRefresh()
    }
    // Asks for a single permission, so the granted boolean from the contract goes straight into
    // the probe.
    val phoneLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        phoneBlocked = phoneProbe.isBlocked(granted, activity.shouldShowRationale(Manifest.permission.READ_PHONE_STATE))
        onRefresh()
    }
    // Below Android 13 the && short-circuits, so notificationsBlocked stays false and the probe is
    // never consulted. The card that launches this request is only drawn on 33 and above.
    val notificationsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notificationsBlocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && notificationsProbe.isBlocked(granted, activity.shouldShowRationale(Manifest.permission.POST_NOTIFICATIONS))
        onRefresh()
    }

    // The outer column splits into a scrolling body and a fixed footer. Because the body has
    // weight(1f), the hint and Continue stay pinned at the bottom however long the cards grow.
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Spacer(Modifier.height(48.dp))
            Text("Autorisations", color = StColors.text, style = MaterialTheme.typography.headlineLarge)
            Text(
                "Pour que ${stringResource(R.string.app_name)} envoie et reçoive les SMS en continu, ces quatre autorisations sont nécessaires. L’app ne remplace pas ton application SMS.",
                color = StColors.textSecondary,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(Modifier.height(12.dp))

            PermissionCard(
                StIcons.sms, "SMS", "Obligatoire", StColors.accent,
                "Envoyer et recevoir des SMS (et des MMS, qui utilisent la même autorisation).",
                state.sms, if (smsBlocked) "Ouvrir les paramètres" else "Autoriser"
            ) {
                // Once blocked, a new request would be refused again without a dialog, so the
                // button sends the user to the app details screen instead.
                if (smsBlocked) PermissionsHelper.openAppDetails(context)
                else {
                    smsProbe.beforeRequest(activity.shouldShowRationale(*PermissionsHelper.SMS_PERMISSIONS))
                    smsLauncher.launch(PermissionsHelper.SMS_PERMISSIONS)
                }
            }

            // Shown only while SMS is both judged blocked and still missing. When onRefresh on
            // resume reports state.sms true, the card collapses even though smsBlocked stays set.
            AnimatedVisibility(
                visible = smsBlocked && !state.sms,
                enter = fadeIn(tween(250)) + expandVertically(tween(300)),
                exit = fadeOut(tween(200)) + shrinkVertically(tween(250))
            ) {
                RestrictedSettingsCard(onOpenSettings = { PermissionsHelper.openAppDetails(context) })
            }

            // Battery has no runtime dialog: the button always opens the optimization settings,
            // and state.battery is picked up by the ON_RESUME refresh when the user returns.
            PermissionCard(
                StIcons.battery, "Batterie", "Obligatoire", StColors.accent,
                "Exclure l’app de l’optimisation de la batterie pour qu’Android ne coupe pas la passerelle.",
                state.battery, "Autoriser"
            ) { PermissionsHelper.openBatteryOptimizationSettings(context) }

            PermissionCard(
                Icons.Outlined.Phone, "Téléphone", "Obligatoire", StColors.accent,
                "Lire les cartes SIM : chaque SIM devient une ligne, et chaque message part de la bonne SIM (double SIM).",
                state.phone, if (phoneBlocked) "Ouvrir les paramètres" else "Autoriser"
            ) {
                if (phoneBlocked) PermissionsHelper.openAppDetails(context)
                else {
                    phoneProbe.beforeRequest(activity.shouldShowRationale(Manifest.permission.READ_PHONE_STATE))
                    phoneLauncher.launch(Manifest.permission.READ_PHONE_STATE)
                }
            }

            // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions
            // get no notifications card.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionCard(
                    Icons.Outlined.Notifications, "Notifications", "Obligatoire", StColors.accent,
                    "Afficher la notification permanente de la passerelle : sans elle, Android peut l’arrêter.",
                    state.notifications, if (notificationsBlocked) "Ouvrir les paramètres" else "Autoriser"
                ) {
                    // A blocked notifications request goes to openNotificationSettings, not to the
                    // app details screen used by SMS and phone.
                    if (notificationsBlocked) PermissionsHelper.openNotificationSettings(context)
                    else {
                        notificationsProbe.beforeRequest(
                            activity.shouldShowRationale(Manifest.permission.POST_NOTIFICATIONS)
                        )
                        notificationsLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }

            // Sets the flag before leaving for settings, so the tag reads "Vu" on return. The card
            // is not part of PermissionsState, so it never affects whether Continue is enabled.
            AutostartCard(autostartOpened) {
                autostartOpened = true
                PermissionsHelper.openAutostartSettings(context)
            }
            Spacer(Modifier.height(12.dp))
        }

        Spacer(Modifier.height(12.dp))
        // The hint appears and disappears with the same allGranted value that enables the button
        // below it.
        AnimatedVisibility(visible = !state.allGranted) {
            Text(
                "Accorde les autorisations obligatoires pour continuer : sans elles, la passerelle ne peut pas fonctionner.",
                color = StColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 12.dp)
            )
        }
        PrimaryButton(text = "Continuer", onClick = onContinue, enabled = state.allGranted)
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one permission row. The border turns green at 35% opacity when granted, and the action
 * button animates away, so a granted permission offers no action.
 */
@Composable
private fun PermissionCard(
    icon: ImageVector, title: String, tag: String, tagColor: Color,
    description: String, granted: Boolean, actionLabel: String,
    onAction: () -> Unit
) {
    StCard(
        Modifier.fillMaxWidth(),
        borderColor = if (granted) StColors.green.copy(0.35f) else StColors.border
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(icon)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = StColors.text, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Tag(tag, tagColor)
            }
            // Sits after the weighted column, so it stays at the row's right edge whatever the
            // title length.
            GrantedIndicator(granted)
        }
        Spacer(Modifier.height(12.dp))
        Text(description, color = StColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        AnimatedVisibility(
            visible = !granted,
            enter = fadeIn(tween(200)) + expandVertically(tween(250)),
            exit = fadeOut(tween(150)) + shrinkVertically(tween(250))
        ) {
            Column {
                Spacer(Modifier.height(14.dp))
                PillButton(actionLabel, onAction)
            }
        }
    }
}

/**
 * Walks the user through allowing restricted settings and granting SMS by hand. onOpenSettings is
 * the same app-details shortcut that the blocked SMS card uses.
 */
@Composable
private fun RestrictedSettingsCard(onOpenSettings: () -> Unit) {
    StCard(Modifier.fillMaxWidth(), borderColor = StColors.orange.copy(0.45f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(Icons.Outlined.Lock, tint = StColors.orange)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("Paramètres restreints", color = StColors.text, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Tag("Action requise", StColors.orange)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "Android a bloqué la demande sans afficher de fenêtre. C’est normal pour une APK installée hors Play Store (ou après un refus définitif).",
            color = StColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))
        // The steps are fixed text and always mention the SMS permission, matching the only place
        // this card is shown.
        Step(1, "Ouvre les paramètres de l’app avec le bouton ci-dessous.")
        Step(2, "Touche ⋮ en haut à droite, puis « Autoriser les paramètres restreints ».")
        Step(3, "Va dans Autorisations → SMS → Autoriser, puis reviens ici.")
        Spacer(Modifier.height(14.dp))
        PillButton("Ouvrir les paramètres", onOpenSettings)
    }
}

/**
 * Advisory card for vendor autostart limits. opened only changes the tag text, and onOpen is left
 * to the caller.
 */
@Composable
private fun AutostartCard(opened: Boolean, onOpen: () -> Unit) {
    // Read once per composition lifetime. A null vendor selects the generic text, which lists
    // example manufacturers.
    val vendor = remember { PermissionsHelper.aggressiveOemName() }
    StCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(Icons.Outlined.Refresh)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("Démarrage automatique", color = StColors.text, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Tag(if (opened) "Vu" else "Conseillé", StColors.textSecondary)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            if (vendor != null)
                "Sur les téléphones $vendor, le système peut arrêter la passerelle en arrière-plan. Active « Démarrage automatique » et autorise l’activité en arrière-plan (batterie « Sans restriction »)."
            else
                "Certains constructeurs (Xiaomi, Huawei, Oppo, Vivo, Samsung…) arrêtent les apps en arrière-plan. Si ton téléphone propose « Démarrage automatique » ou « Activité en arrière-plan », active-les.",
            color = StColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(14.dp))
        PillButton("Ouvrir les réglages", onOpen, Modifier, false)
    }
}

/**
 * Renders a numbered instruction. Alignment.Top keeps the 22 dp badge beside the first line when
 * the text wraps.
 */
@Composable
private fun Step(number: Int, text: String) {
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(22.dp).clip(CircleShape).background(StColors.surfaceHigh),
            contentAlignment = Alignment.Center
        ) { Text(number.toString(), color = StColors.text, style = MaterialTheme.typography.labelSmall) }
        Spacer(Modifier.width(10.dp))
        Text(text, color = StColors.text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Fixed 44 dp rounded tile with a 22 dp icon. The content description is null, so screen readers
 * treat the icon as decorative and read the title beside it.
 */
@Composable
private fun IconTile(icon: ImageVector, tint: Color = StColors.text) {
    Box(
        Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(StColors.surfaceHigh),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = tint)
    }
}

/**
 * Switches between a green check and an empty circle. The incoming icon fades in and scales up
 * from 70% over 250 ms while the outgoing one fades out in 150 ms.
 */
@Composable
private fun GrantedIndicator(granted: Boolean) {
    AnimatedContent(
        targetState = granted,
        transitionSpec = {
            (fadeIn(tween(250)) + scaleIn(tween(250), initialScale = 0.7f))
                .togetherWith(fadeOut(tween(150)))
        },
        label = "granted"
    ) { isGranted ->
        if (isGranted) Icon(StIcons.check, null, tint = StColors.green)
        else Icon(Icons.Outlined.RadioButtonUnchecked, null, tint = StColors.textMuted)
    }
}

/** True if at least one of the permissions has already been denied once (rationale). */
private fun Activity?.shouldShowRationale(vararg permissions: String): Boolean {
    val activity = this ?: return true // no activity → assume worst case
    // True as soon as any one permission needs a rationale: for the SMS group, one previously
    // denied entry makes the whole call true. An empty argument list returns false, because any()
    // finds nothing.
    return permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
}
