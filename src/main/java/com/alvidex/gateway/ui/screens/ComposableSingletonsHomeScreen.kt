/*
 * Holds fixed pieces of home-screen UI as composable lambdas built once inside an object, so each
 * piece of slot content keeps a single instance instead of a new lambda on every call. Five
 * concern logout: a dialog title, body text, an exit icon, and confirm and dismiss labels that
 * take RowScope, as button content does. The other two serve animations: a heading that draws
 * whatever String AnimatedContent hands it, and a placeholder line shown through
 * AnimatedVisibility when there are no events. Each lambda is cast to a FunctionN type whose
 * trailing Composer and Int parameters are the composer and change flags the runtime supplies.
 */
package com.alvidex.gateway.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alvidex.gateway.ui.theme.StColors

// Shared composable lambdas used by the home screen.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsHomeScreen {

    /**
     * The confirm label is red and the dismiss label grey, so the destructive choice stands out;
     * the RowScope argument is ignored and only matches the button content signature.
     */
    internal val logoutConfirmLabel = composableLambdaInstance(575174626, false) @Composable { _: RowScope ->
        Text("Se déconnecter", color = StColors.red)
    } as Function3<RowScope, Composer, Int, Unit>

    internal val logoutDismissLabel = composableLambdaInstance(327206432, false) @Composable { _: RowScope ->
        Text("Annuler", color = StColors.textSecondary)
    } as Function3<RowScope, Composer, Int, Unit>

    internal val logoutDialogTitle = composableLambdaInstance(-609538757, false) @Composable {
        Text("Se déconnecter ?", color = StColors.text, style = MaterialTheme.typography.headlineSmall)
    } as Function2<Composer, Int, Unit>

    /**
     * The body warns that the phone will be removed from the gateway and its lines no longer used,
     * and that unsent messages go back into the server queue, which needs an Internet connection.
     */
    internal val logoutDialogText = composableLambdaInstance(1413960794, false) @Composable {
        Text(
            text = "Ce téléphone sera retiré de la passerelle et ses lignes ne seront plus utilisées. Les messages qui n’étaient pas encore partis seront remis en file sur le serveur (connexion Internet nécessaire).",
            color = StColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
    } as Function2<Composer, Int, Unit>

    /**
     * The content description repeats the confirm label's wording, so screen readers announce the
     * same action.
     */
    internal val logoutIcon = composableLambdaInstance(1008759454, false) @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ExitToApp,
            contentDescription = "Se déconnecter",
            tint = StColors.textSecondary
        )
    } as Function2<Composer, Int, Unit>

    /**
     * The String is the target state passed in by AnimatedContent, so the heading text follows the
     * animation rather than being fixed here.
     */
    internal val animatedHeading = composableLambdaInstance(2114636247, false) @Composable { _: AnimatedContentScope, label: String ->
        Text(text = label, color = StColors.text, style = MaterialTheme.typography.headlineMedium)
    } as Function4<AnimatedContentScope, String, Composer, Int, Unit>

    /**
     * Shown as AnimatedVisibility content, so when it appears depends on the caller's visibility
     * flag; the scope argument is unused.
     */
    internal val emptyLogLine = composableLambdaInstance(925147850, false) @Composable { _: AnimatedVisibilityScope ->
        Text(
            text = "Aucun événement pour l’instant.",
            color = StColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(vertical = 6.dp)
        )
    } as Function3<AnimatedVisibilityScope, Composer, Int, Unit>
}
