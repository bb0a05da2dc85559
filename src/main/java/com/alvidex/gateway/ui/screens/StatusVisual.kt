package com.alvidex.gateway.ui.screens

import androidx.compose.ui.graphics.Color

/** Visuel d'un état (libellé + couleur + pulsation éventuelle et sa période). */
internal data class StatusVisual(
    val label: String,
    val detail: String,
    val color: Color,
    val pulsing: Boolean,
    val periodMillis: Int,
)
