/*
 * Builds the two blocked-account screens: one while the account awaits admin approval, and one
 * once it has been refused or disabled. Both screens hand their content to a shared layout. That
 * layout stacks a status dot, a title, a message, an info card and a poll-status line inside a
 * scrolling column, with the logout button fixed below it. The pending screen adds gateway and
 * per-SIM rows to the card through the extra slot, while the rejected screen adds nothing and
 * stops the dot pulsing. Callers supply all data and the logout callback.
 */
package com.alvidex.gateway.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alvidex.gateway.device.DeviceSnapshot
import com.alvidex.gateway.engine.ConnState
import com.alvidex.gateway.ui.components.InfoRow
import com.alvidex.gateway.ui.components.SecondaryButton
import com.alvidex.gateway.ui.components.StCard
import com.alvidex.gateway.ui.components.StatusDot
import com.alvidex.gateway.ui.theme.StColors

/**
 * Écran affiché tant que le compte attend la validation admin :
 * pastille orange, état de la passerelle et des lignes SIM.
 */
@Composable
fun PendingScreen(
    username: String?,
    gatewayState: ConnState,
    device: DeviceSnapshot?,
    pollError: String?,
    onLogout: () -> Unit,
) {
    // Pulsing keeps its default of true here, so the orange dot animates while the account waits.
    BlockedLayout(
        dotColor = StColors.orange,
        title = "Demande envoyée",
        message = "Un administrateur doit valider ton compte. Tes lignes sont déjà actives : " +
            "la passerelle tourne en fond et cette page se met à jour toute seule.",
        username = username,
        pollError = pollError,
        pollingHint = "Vérification automatique toutes les 5 secondes…",
        onLogout = onLogout,
    ) {
        // The gateway row is always shown, even when no device snapshot is available yet.
        InfoRow("Passerelle", gatewayLabel(gatewayState))
        // The cases are checked in order, so an empty SIM list is reached only when the device and
        // its SIM list are both present.
        when {
            // A missing device or SIM list adds no rows at all, which differs from an empty list.
            device?.sims == null -> Unit
            // With an empty list, a single "Aucune SIM active" row takes the place of the per-SIM
            // rows.
            device.sims.isEmpty() -> InfoRow("Lignes", "Aucune SIM active")
            else -> device.sims.forEach { sim ->
                InfoRow(
                    label = "SIM ${sim.slot + 1}",
                    value = sim.carrier.ifBlank { sim.displayName.ifBlank { "Opérateur inconnu" } },
                )
            }
        }
    }
}

/**
 * The when has no else branch, so adding a ConnState value without a label here stops this
 * expression from compiling.
 */
private fun gatewayLabel(state: ConnState) = when (state) {
    ConnState.ONLINE -> "Connectée"
    ConnState.SENDING -> "Envoi en cours"
    ConnState.OFFLINE -> "Hors ligne, nouvel essai automatique"
    ConnState.OFFLINE_PAUSED -> "Hors ligne · envois en pause"
    // STOPPED is presented to the user as a startup label, not as a stopped gateway.
    ConnState.STOPPED -> "Démarrage…"
}

/**
 * Écran affiché quand le compte a été refusé ou désactivé par un admin.
 */
@Composable
fun RejectedScreen(
    status: String,
    username: String?,
    pollError: String?,
    onLogout: () -> Unit,
) {
    // Only the exact string "disabled" selects the disabled wording. Every other status value,
    // including unexpected ones, gets the refused wording.
    val isDisabled = status == "disabled"
    BlockedLayout(
        dotColor = StColors.red,
        title = if (isDisabled) "Compte désactivé" else "Compte refusé",
        message = if (isDisabled) {
            "Ton compte a été désactivé par un administrateur. La passerelle est arrêtée " +
                "et plus aucun message ne part de ce téléphone. Si c’est une erreur, contacte " +
                "l’administrateur : l’app reprendra toute seule s’il le réactive."
        } else {
            "Un administrateur a refusé ta demande. La passerelle est arrêtée et plus aucun " +
                "message ne part de ce téléphone. Si c’est une erreur, contacte l’administrateur : " +
                "l’app reprendra toute seule s’il l’accepte."
        },
        username = username,
        pollError = pollError,
        pollingHint = "Statut surveillé automatiquement.",
        onLogout = onLogout,
        pulsing = false,
    )
}

/**
 * Gabarit commun des écrans bloqués (attente / refus) : pastille d'état,
 * titre, explication, carte d'infos (compte + sections optionnelles via
 * [extra]), ligne de surveillance auto du statut, déconnexion en fin
 * d'écran.
 */
@Composable
private fun BlockedLayout(
    dotColor: androidx.compose.ui.graphics.Color,
    title: String,
    message: String,
    username: String?,
    pollError: String?,
    pollingHint: String,
    onLogout: () -> Unit,
    pulsing: Boolean = true,
    extra: @Composable ColumnScope.() -> Unit = {},
) {
    // The outer column has two parts: a weighted scrolling area, and a footer that sits outside
    // it. The insets padding keeps both parts clear of system bars and cutouts.
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 24.dp),
    ) {
        // Contenu défilant ; le bouton reste calé en bas.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            // This top gap sits inside the scrolling column, so it scrolls away together with the
            // content.
            Spacer(Modifier.height(96.dp))

            // A 2200 ms pulse cycle; it only matters when pulsing is true.
            StatusDot(dotColor, pulsing = pulsing, size = 14.dp, periodMillis = 2200)
            Spacer(Modifier.height(28.dp))
            Text(title, style = MaterialTheme.typography.headlineLarge, color = StColors.text)
            Spacer(Modifier.height(12.dp))
            Text(
                message,
                style = MaterialTheme.typography.bodyLarge,
                color = StColors.textSecondary,
            )

            Spacer(Modifier.height(36.dp))

            // The account row always comes first in the card. Any rows from extra follow it inside
            // the same card.
            StCard(modifier = Modifier.fillMaxWidth()) {
                InfoRow("Compte", username ?: "—")
                extra()
            }

            Spacer(Modifier.height(16.dp))

            // PollStatusLine is an extension on ColumnScope, which lets it align itself to the
            // start of this column.
            PollStatusLine(pollError, pollingHint)

            Spacer(Modifier.height(24.dp))
        }

        Spacer(Modifier.height(12.dp))
        // The logout button sits outside the scrolling column, so it stays on screen however long
        // the message is.
        SecondaryButton(text = "Se déconnecter", onClick = onLogout)
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Ligne « surveillance auto du statut » : affiche l'erreur de polling
 * (pastille rouge) ou l'indication, avec un fondu enchaîné entre les deux.
 */
@Composable
private fun ColumnScope.PollStatusLine(pollError: String?, hint: String) {
    // The target state is the error string itself, not a boolean. Switching from one error message
    // to a different one therefore also triggers the crossfade: the new content fades in over 250
    // ms while the old one fades out over 200 ms.
    AnimatedContent(
        targetState = pollError,
        transitionSpec = { fadeIn(tween(250)) togetherWith fadeOut(tween(200)) },
        label = "pollStatus",
        modifier = Modifier.align(Alignment.Start),
    ) { error ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot turns red only when an error is present. The text keeps the secondary colour
            // in both states.
            StatusDot(
                color = if (error != null) StColors.red else StColors.textSecondary,
                pulsing = false,
                size = 6.dp,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = error ?: hint,
                style = MaterialTheme.typography.bodySmall,
                color = StColors.textSecondary,
            )
        }
    }
}
