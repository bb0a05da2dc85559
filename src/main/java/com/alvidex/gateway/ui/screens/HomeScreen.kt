/*
 * Renders the gateway's home screen in Compose from values the caller passes in. Apart from the
 * scroll position, a cached time formatter and whether the logout dialog is open, everything shown
 * comes from parameters. HomeScreen stacks a header, a status card with an inline on/off toggle,
 * four daily counters, a card for SIMs, battery and device, and an event log inside one scrolling
 * column. User actions leave only through the two callbacks. The toggle calls
 * onGatewayEnabledChange directly, while logout goes through a confirmation dialog before onLogout
 * runs. statusVisual turns the enabled flag, connection state and queue size into the label,
 * detail text and dot styling.
 */
package com.alvidex.gateway.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.alvidex.gateway.R
import com.alvidex.gateway.device.DeviceSnapshot
import com.alvidex.gateway.engine.ConnState
import com.alvidex.gateway.engine.LogEntry
import com.alvidex.gateway.ui.components.InfoRow
import com.alvidex.gateway.ui.components.SectionLabel
import com.alvidex.gateway.ui.components.StCard
import com.alvidex.gateway.ui.components.StSwitch
import com.alvidex.gateway.ui.components.StatusDot
import com.alvidex.gateway.ui.theme.StColors
import com.alvidex.gateway.ui.theme.StShapes

/**
 * Every parameter is read-only input, so the screen never changes gateway state itself. The caller
 * must update gatewayEnabled after onGatewayEnabledChange fires, or the toggle will snap back on
 * the next recomposition.
 */
@Composable
fun HomeScreen(
    username: String?,
    state: ConnState,
    queued: Int,
    gatewayEnabled: Boolean,
    sentToday: Int,
    deliveredToday: Int,
    failedToday: Int,
    inboundToday: Int,
    log: List<LogEntry>,
    device: DeviceSnapshot?,
    onGatewayEnabledChange: (Boolean) -> Unit,
    onLogout: () -> Unit,
) {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation, which
    // plain remember would lose.
    var showLogoutDialog by rememberSaveable { mutableStateOf(false) }

    // Safe-drawing insets are applied before verticalScroll, so the scroll viewport stays inside
    // the system bars. The horizontal padding comes after it, so it pads the scrolled content.
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(20.dp))
        // The header's logout button only opens the confirmation dialog, so onLogout is never
        // reached without a confirm.
        Header(username, onLogout = { showLogoutDialog = true })
        Spacer(Modifier.height(8.dp))

        StatusCard(state, queued, gatewayEnabled, onGatewayEnabledChange)

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // weight(1f) on both cards splits each row evenly.
            CounterCard("Envoyés", sentToday, StColors.text, Modifier.weight(1f))
            // Delivered turns green only once it is above zero, so an idle day shows neutral
            // numbers.
            CounterCard("Reçus", deliveredToday, if (deliveredToday > 0) StColors.green else StColors.text, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Failures turn red as soon as there is at least one, while sent and inbound always
            // stay neutral.
            CounterCard("Échecs", failedToday, if (failedToday > 0) StColors.red else StColors.text, Modifier.weight(1f))
            CounterCard("SMS entrants", inboundToday, StColors.text, Modifier.weight(1f))
        }

        LinesCard(device)
        LogCard(log)
        Spacer(Modifier.height(24.dp))
    }

    // The dialog sits outside the scrolling Column so it is not laid out with the content.
    // Confirming closes it before calling onLogout. Dismissing, whether by tapping outside or by
    // Annuler, only closes it.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog = false
                    onLogout()
                }) { Text("Déconnecter", color = StColors.red, fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) { Text("Annuler", color = StColors.textSecondary) }
            },
            title = { Text("Déconnecter ce téléphone ?") },
            text = {
                Text("La passerelle restera arrêtée jusqu'à une nouvelle connexion avec un code serveur.",
                    style = MaterialTheme.typography.bodyMedium, color = StColors.textSecondary)
            },
            shape = StShapes.card,
            containerColor = StColors.surfaceHigh,
        )
    }
}

// ---- Header ----

@Composable
private fun Header(username: String?, onLogout: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weighted column pushes the logout icon to the row's end, and the username line is
        // left out when it is null.
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge, color = StColors.text)
            if (username != null) {
                Text(username, style = MaterialTheme.typography.bodyMedium, color = StColors.textSecondary)
            }
        }
        IconButton(onClick = onLogout) {
            Icon(
                painter = painterResource(R.drawable.ic_logout),
                contentDescription = "Déconnecter",
                tint = StColors.textSecondary,
            )
        }
    }
}

// ---- Status card ----

private fun statusVisual(state: ConnState, queued: Int, enabled: Boolean): StatusVisual = when {
    // Branch order matters: the disabled check comes first, so "En pause" wins over any connection
    // state. For example, enabled=false with SENDING still shows paused. Any ConnState not matched
    // here falls to the start-up text.
    !enabled -> StatusVisual("En pause", "Aucun message ne part de ce téléphone", StColors.orange, false, 1800)
    // The detail text gives the queue count only when it is positive. For example, queued=3 gives
    // "3 message(s) en file…", while 0 gives the generic sending text.
    state == ConnState.SENDING -> StatusVisual(
        "Envoi en cours",
        if (queued > 0) "$queued message(s) en file sur ce téléphone" else "Messages en cours d’envoi",
        StColors.green, true, 1100,
    )
    state == ConnState.ONLINE -> StatusVisual("Connecté", "Prêt à envoyer", StColors.green, true, 2200)
    state == ConnState.OFFLINE -> StatusVisual("Hors ligne", "Serveur injoignable · nouvel essai automatique", StColors.red, false, 1800)
    state == ConnState.OFFLINE_PAUSED -> StatusVisual("Hors ligne · envois en pause", "Reprise automatique au retour de la connexion", StColors.orange, false, 1800)
    else -> StatusVisual("Démarrage…", "Lancement de la passerelle", StColors.textSecondary, true, 1400)
}

@Composable
private fun StatusCard(
    state: ConnState,
    queued: Int,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
) {
    // Recomputed on every recomposition, which is cheap because statusVisual is a pure mapping
    // with no side effects.
    val visual = statusVisual(state, queued, enabled)

    // Zero content padding lets the divider below span the full card width, and the inner column
    // adds its own 20dp.
    StCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
        Column(Modifier.padding(20.dp)) {
            SectionLabel("Statut")
            Spacer(Modifier.height(10.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusDot(color = visual.color, pulsing = visual.pulsing, size = 10.dp, periodMillis = visual.periodMillis)
                Spacer(Modifier.width(6.dp))
                // Keyed on the label string, so the crossfade runs only when the text changes, not
                // when only the detail changes.
                AnimatedContent(
                    targetState = visual.label,
                    transitionSpec = { fadeIn(tween(250)) togetherWith fadeOut(tween(200)) },
                    label = "statusLabel",
                ) { label ->
                    Text(label, style = MaterialTheme.typography.titleLarge, color = StColors.text)
                }
            }
            Spacer(Modifier.height(6.dp))
            // Capped at two lines with an ellipsis so long details cannot grow the card.
            Text(
                visual.detail,
                style = MaterialTheme.typography.bodySmall,
                color = StColors.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Divider + inlined gateway toggle
        Box(Modifier.fillMaxWidth().height(1.dp).background(StColors.border))
        // The whole row is toggleable with Role.Switch. Tapping anywhere flips the value, and
        // accessibility services announce a single switch.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = enabled,
                    role = Role.Switch,
                    onValueChange = onEnabledChange,
                )
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Passerelle active", style = MaterialTheme.typography.titleMedium, color = StColors.text)
                // The description follows the current flag, so it changes as soon as the caller
                // feeds the new value back.
                Text(
                    if (enabled) "Relaie les SMS et MMS du serveur"
                    else "Les messages en attente sont rendus au serveur",
                    style = MaterialTheme.typography.bodySmall,
                    color = StColors.textSecondary,
                )
            }
            // The switch gets no handler of its own. The row's toggleable carries both the click
            // and the semantics, so one tap triggers one change.
            StSwitch(checked = enabled, onCheckedChange = null)
        }
    }
}

// ---- Counters ----

@Composable
private fun CounterCard(label: String, value: Int, valueColor: Color, modifier: Modifier = Modifier) {
    StCard(modifier, PaddingValues(16.dp)) {
        // A new number slides in from half its height below while the old one slides up and out.
        // The label is part of the animation name, so each counter gets a distinct one.
        AnimatedContent(
            targetState = value,
            transitionSpec = {
                (slideInVertically(tween(300)) { it / 2 } + fadeIn(tween(300)))
                    .togetherWith(slideOutVertically(tween(250)) { -it / 2 } + fadeOut(tween(200)))
            },
            label = "counter_$label",
        ) { target ->
            Text(target.toString(), style = MaterialTheme.typography.headlineMedium, color = valueColor, maxLines = 1)
        }
        Spacer(Modifier.height(2.dp))
        Text(label, style = MaterialTheme.typography.bodySmall, color = StColors.textSecondary, maxLines = 1)
    }
}

// ---- Lines (SIMs + device) ----

@Composable
private fun LinesCard(snapshot: DeviceSnapshot?) {
    StCard(Modifier.fillMaxWidth()) {
        SectionLabel("Lignes")
        Spacer(Modifier.height(8.dp))
        // A null snapshot means no device data yet. return@StCard leaves the card lambda, so only
        // the placeholder line is drawn.
        if (snapshot == null) {
            Text("Lecture des informations…", style = MaterialTheme.typography.bodyMedium, color = StColors.textSecondary)
            return@StCard
        }

        // SIM summary
        when {
            // A null list and an empty list mean different things here: null shows the permission
            // prompt, and empty shows that no SIM is active.
            snapshot.sims == null -> InfoRow("SIM", "Autorisation Téléphone requise")
            snapshot.sims.isEmpty() -> InfoRow("SIM", "Aucune SIM active")
            else -> snapshot.sims.forEach { sim ->
                val carrier = sim.carrier.ifBlank { "Opérateur inconnu" }
                // The display name is kept only if it is non-blank and differs from the carrier
                // ignoring case. With carrier "Net", the name "net" is dropped, giving "Net",
                // while "Pro" gives "Net · Pro".
                val name = sim.displayName.takeIf { it.isNotBlank() && !it.equals(sim.carrier, ignoreCase = true) }
                // Slots are shown one-based, so slot 0 appears as "SIM 1". A blank carrier is
                // replaced by "Opérateur inconnu" before joining.
                InfoRow("SIM ${sim.slot + 1}", listOfNotNull(carrier, name).joinToString(" · "))
            }
        }

        // Battery
        val battery = snapshot.batteryLevel?.let { "$it %" + if (snapshot.charging) " · en charge" else "" } ?: "—"
        // Level 80 while charging gives "80 % · en charge". A null level gives "—" and ignores the
        // charging flag.
        InfoRow("Batterie", battery)

        // Device info
        val model = if (snapshot.model.startsWith(snapshot.manufacturer, ignoreCase = true)) {
            snapshot.model
        } else {
            "${snapshot.manufacturer} ${snapshot.model}"
        }
        // The manufacturer is prefixed only when the model does not already start with it.
        // Manufacturer "Acme" with model "ACME X1" stays "ACME X1", while model "X1" becomes "Acme
        // X1".
        InfoRow("Téléphone", "$model · Android ${snapshot.androidVersion}")
    }
}

// ---- Log ----

@Composable
private fun LogCard(log: List<LogEntry>) {
    StCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("Journal", Modifier.weight(1f))
            // The entry count is shown only when there is at least one entry.
            if (log.isNotEmpty()) {
                Text(
                    log.size.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = StColors.textSecondary,
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // The placeholder fades in and out as the log empties or fills, instead of appearing
        // abruptly.
        AnimatedVisibility(visible = log.isEmpty()) {
            Text(
                "Aucun événement pour l’instant",
                style = MaterialTheme.typography.bodyMedium,
                color = StColors.textSecondary,
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }

        // remember keeps one formatter for all rows and recompositions rather than creating one
        // per entry.
        val formatter = remember { LogTimeFormatter() }
        // The entries are composed eagerly inside the scrolling Column, in list order, so every
        // entry costs composition even when off screen.
        log.forEach { entry -> LogRow(entry, formatter) }
    }
}

@Composable
private fun LogRow(entry: LogEntry, formatter: LogTimeFormatter) {
    // The kind string selects the dot color, and unknown kinds fall back to the secondary grey.
    // "error" also turns the message text red below.
    val color = when (entry.kind) {
        "in" -> StColors.green
        "out" -> StColors.accent
        "error" -> StColors.red
        else -> StColors.textSecondary
    }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 68dp width and monospace digits keep the timestamps aligned in one column.
        Text(
            formatter.format(entry.time),
            modifier = Modifier.width(68.dp).padding(top = 2.dp),
            style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
            color = StColors.textSecondary,
        )
        // The 6dp top padding drops the dot to sit beside the first line of the message.
        Box(
            Modifier
                .padding(top = 6.dp)
                .size(6.dp)
                .background(color, CircleShape)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            entry.text,
            style = MaterialTheme.typography.bodySmall,
            color = if (entry.kind == "error") StColors.red else StColors.text,
        )
    }
}
