package com.alvidex.gateway.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BatteryFull
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.alvidex.gateway.config.Branding
import com.alvidex.gateway.ui.theme.StColors
import com.alvidex.gateway.ui.theme.StShapes

/** Pastille d'état ; [pulsing] la fait battre sur [periodMillis]. */
@Composable
fun StatusDot(color: Color, pulsing: Boolean, size: Dp, periodMillis: Int = 1800) {
    val alpha = if (pulsing) {
        val pulse by rememberInfiniteTransition(label = "statusDot").animateFloat(
            initialValue = 1f,
            targetValue = 0.35f,
            animationSpec = infiniteRepeatable(tween(periodMillis / 2), RepeatMode.Reverse),
            label = "statusDotAlpha",
        )
        pulse
    } else 1f
    Box(Modifier.size(size).alpha(alpha).clip(CircleShape).background(color))
}

/** Logo : la lettre de [Branding.logoLetter] sur l'accent. */
@Composable
fun BrandMark() {
    Box(
        Modifier.size(56.dp).clip(StShapes.control).background(StColors.accent),
        contentAlignment = Alignment.Center,
    ) {
        Text(Branding.logoLetter, color = StColors.onAccent, style = MaterialTheme.typography.headlineMedium)
    }
}

/** Icônes propres à l'app. */
object StIcons {
    val sms: ImageVector get() = Icons.Outlined.Sms
    val battery: ImageVector get() = Icons.Outlined.BatteryFull
    val check: ImageVector get() = Icons.Outlined.CheckCircle
}

/** L'activité qui porte ce contexte, ou null. */
tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
