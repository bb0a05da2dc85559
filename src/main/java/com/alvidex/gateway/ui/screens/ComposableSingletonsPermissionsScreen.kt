/*
 * Holds two pieces of the permissions screen as composable lambdas created once inside an object,
 * each typed to the content signature of the animation that hosts it. One is a hint line for
 * AnimatedVisibility saying every permission is needed to continue. The other is AnimatedContent
 * content keyed by a Boolean: true draws a green check badge and false an orange to-do label, so
 * flipping the state animates between the two.
 */
package com.alvidex.gateway.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.alvidex.gateway.ui.theme.StColors

// Shared composable lambdas used by the permissions screen.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsPermissionsScreen {

    /**
     * The 10 dp bottom padding separates the hint from whatever follows it.
     */
    internal val requiredPermissionsHint = composableLambdaInstance(880012963, false) @Composable { _: AnimatedVisibilityScope ->
        Text(
            text = "Toutes les autorisations sont nécessaires pour continuer.",
            color = StColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(bottom = 10.dp)
        )
    } as Function3<AnimatedVisibilityScope, Composer, Int, Unit>

    /**
     * ok is the target state supplied by AnimatedContent, so during a transition the outgoing and
     * incoming content each render their own value.
     */
    internal val grantedIndicator = composableLambdaInstance(-27363903, false) @Composable { _: AnimatedContentScope, ok: Boolean ->
        if (ok) {
            // A 28 dp circle filled with green at 16% alpha frames the 16 dp check and centres it;
            // clip comes before background so the fill takes the circle's shape.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(StColors.green.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Outlined.Check,
                    contentDescription = "Accordé",
                    tint = StColors.green,
                    modifier = Modifier.size(16.dp)
                )
            }
        } else {
            // The not-granted case shows text instead of an icon, so the two states differ in
            // shape as well as colour.
            Text("À faire", color = StColors.orange, style = MaterialTheme.typography.labelMedium)
        }
    } as Function4<AnimatedContentScope, Boolean, Composer, Int, Unit>
}
