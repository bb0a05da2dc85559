package com.alvidex.gateway.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alvidex.gateway.ui.theme.StColors
import com.alvidex.gateway.ui.theme.StShapes

/** Bouton principal pleine largeur sur l'accent ; [busy] montre une attente et ignore l'appui. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    busy: Boolean = false,
) {
    Button(
        onClick = { if (!busy) onClick() },
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = enabled,
        shape = StShapes.pill,
        colors = ButtonDefaults.buttonColors(
            containerColor = StColors.accent,
            contentColor = StColors.onAccent,
            disabledContainerColor = StColors.surfaceHigh,
            disabledContentColor = StColors.textMuted,
        ),
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(22.dp), color = StColors.onAccent, strokeWidth = 2.dp)
        } else {
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** Bouton secondaire pleine largeur, sur fond transparent. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = StShapes.pill,
        border = BorderStroke(1.dp, StColors.border),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = StColors.text),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** Petit bouton d'action d'une carte ; [prominent] à false pour une action seulement conseillée. */
@Composable
fun PillButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    prominent: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        shape = StShapes.pill,
        contentPadding = PaddingValues(horizontal = 18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (prominent) StColors.accent else StColors.surfaceHigh,
            contentColor = if (prominent) StColors.onAccent else StColors.text,
        ),
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}
