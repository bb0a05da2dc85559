/*
 * Shared corner shapes: 24dp cards, 20dp controls, and pills rounded at 50 percent.
 */
package com.alvidex.gateway.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object StShapes {
    val card = RoundedCornerShape(24.dp)
    val control = RoundedCornerShape(20.dp)
    val pill = RoundedCornerShape(50)
}
