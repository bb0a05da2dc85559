package com.alvidex.gateway.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import com.alvidex.gateway.config.Branding

/**
 * Values are read once when the object loads, so a Branding change after that does not reach the
 * accent.
 */
object StColors {
    // Palette sombre, fond noir.
    val background = Color(0xFF000000)
    val surface = Color(0xFF0D0D0F)
    val surfaceHigh = Color(0xFF16161A)
    val border = Color(0xFF26262B)
    val text = Color(0xFFF5F5F7)
    val textSecondary = Color(0xFF8E8E93)
    // Plus discret que textSecondary (indications inactives).
    val textMuted = Color(0xFF5C5C61)

    // Accent personnalisable via Branding.
    // Par défaut, l'accent est blanc.
    val accent: Color = Branding.accentArgb?.let { Color(it) } ?: Color.White
    /**
     * Above 0.45 luminance the accent is light, so text on it turns black; the default white
     * accent gives black text.
     */
    val onAccent: Color = if (accent.luminance() > 0.45f) Color.Black else Color.White

    val green = Color(0xFF30D158)
    val orange = Color(0xFFFF9F0A)
    val red = Color(0xFFFF453A)
}
