/*
 * Builds one fixed dark Material 3 theme from the StColors palette and StShapes radii and exposes
 * it through AppTheme. The colour scheme, typography and shapes are top-level values built once,
 * so every AppTheme call hands the same instances to MaterialTheme. StColors.accent comes from
 * Branding, so the primary role and every role set to onAccent follow that branding choice.
 * Composables inside AppTheme read these values through MaterialTheme.
 */
package com.alvidex.gateway.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Maps the Material roles onto a small palette: containers collapse to surfaceHigh, and the tint
 * is transparent so elevated surfaces keep their flat colour. onPrimary, onSecondary, onTertiary
 * and onError all reuse onAccent, which is chosen from the accent's luminance rather than from
 * green or red.
 */
private val ColorScheme = darkColorScheme(
    primary = StColors.accent,
    onPrimary = StColors.onAccent,
    primaryContainer = StColors.surfaceHigh,
    onPrimaryContainer = StColors.text,
    secondary = StColors.textSecondary,
    onSecondary = StColors.onAccent,
    secondaryContainer = StColors.surfaceHigh,
    onSecondaryContainer = StColors.text,
    tertiary = StColors.green,
    onTertiary = StColors.onAccent,
    background = StColors.background,
    onBackground = StColors.text,
    surface = StColors.surface,
    onSurface = StColors.text,
    surfaceVariant = StColors.surfaceHigh,
    onSurfaceVariant = StColors.textSecondary,
    surfaceTint = Color.Transparent,
    inverseSurface = StColors.text,
    inverseOnSurface = StColors.background,
    error = StColors.red,
    onError = StColors.onAccent,
    errorContainer = StColors.surfaceHigh,
    onErrorContainer = StColors.red,
    outline = StColors.border,
    outlineVariant = StColors.border,
    scrim = Color(0xCC000000),
    surfaceBright = StColors.surfaceHigh,
    surfaceDim = StColors.background,
    surfaceContainer = StColors.surface,
    surfaceContainerHigh = StColors.surfaceHigh,
    surfaceContainerHighest = StColors.surfaceHigh,
    surfaceContainerLow = StColors.surface,
    surfaceContainerLowest = StColors.background
)

// Police système ; la couleur reste indéfinie (Unspecified) pour hériter de celle
// du composant.
private val baseStyle = TextStyle(
    color = Color.Unspecified,
    fontFamily = FontFamily.Default
)

/**
 * Large styles use light weights with negative tracking, for example displaySmall at 40sp with
 * -0.8sp, while labels use medium weight with positive tracking. Each copy keeps baseStyle's
 * unspecified colour, and displayLarge and displayMedium keep Material's defaults.
 */
private val StTypography = Typography(
    displaySmall = baseStyle.copy(
        fontSize = 40.sp,
        fontWeight = FontWeight.Light,
        letterSpacing = (-0.8).sp,
        lineHeight = 46.sp
    ),
    headlineLarge = baseStyle.copy(
        fontSize = 34.sp,
        fontWeight = FontWeight.Light,
        letterSpacing = (-0.6).sp,
        lineHeight = 40.sp
    ),
    headlineMedium = baseStyle.copy(
        fontSize = 28.sp,
        fontWeight = FontWeight.Light,
        letterSpacing = (-0.4).sp,
        lineHeight = 34.sp
    ),
    headlineSmall = baseStyle.copy(
        fontSize = 22.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = (-0.2).sp,
        lineHeight = 28.sp
    ),
    titleLarge = baseStyle.copy(
        fontSize = 20.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 26.sp
    ),
    titleMedium = baseStyle.copy(
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 22.sp
    ),
    titleSmall = baseStyle.copy(
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp
    ),
    bodyLarge = baseStyle.copy(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 23.sp
    ),
    bodyMedium = baseStyle.copy(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 20.sp
    ),
    bodySmall = baseStyle.copy(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 16.sp
    ),
    labelLarge = baseStyle.copy(
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.1.sp,
        lineHeight = 20.sp
    ),
    labelMedium = baseStyle.copy(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.2.sp,
        lineHeight = 16.sp
    ),
    labelSmall = baseStyle.copy(
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.6.sp,
        lineHeight = 14.sp
    )
)

/**
 * extraSmall and small get their own radii and medium reuses the 20dp control shape. large and
 * extraLarge both use the 24dp card shape, so components in either size class show identical
 * corners.
 */
private val MaterialShapes = Shapes(
    extraSmall = RoundedCornerShape(12.dp),
    small = RoundedCornerShape(16.dp),
    medium = StShapes.control,
    large = StShapes.card,
    extraLarge = StShapes.card
)

/**
 * Only composables called inside content read this scheme, typography and shapes from
 * MaterialTheme.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ColorScheme,
        typography = StTypography,
        shapes = MaterialShapes,
        content = content
    )
}
