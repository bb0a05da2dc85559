package com.alvidex.gateway.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.alvidex.gateway.ui.theme.StColors
import com.alvidex.gateway.ui.theme.StShapes

/** Carte de base : surface sombre, bord fin, coins [StShapes.card]. */
@Composable
fun StCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(20.dp),
    borderColor: Color = StColors.border,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .clip(StShapes.card)
            .background(StColors.surface)
            .border(1.dp, borderColor, StShapes.card)
            .padding(contentPadding),
        content = content,
    )
}

/** Ligne libellé / valeur d'une carte d'informations. */
@Composable
fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = StColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(16.dp))
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = StColors.text,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.End,
        )
    }
}

/** Titre de section d'une carte, en petites capitales. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(text.uppercase(), modifier, color = StColors.textSecondary, style = MaterialTheme.typography.labelSmall)
}

/** Étiquette colorée (Obligatoire, Conseillé…). */
@Composable
fun Tag(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier
            .clip(StShapes.pill)
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** Bandeau d'erreur ; masqué sans message. */
@Composable
fun ErrorBanner(message: String?) {
    // The last message is kept so the banner keeps its text while it fades out.
    var shown by remember { mutableStateOf(message.orEmpty()) }
    if (message != null) shown = message
    AnimatedVisibility(
        visible = message != null,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        Text(
            shown,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .clip(StShapes.control)
                .background(StColors.red.copy(alpha = 0.12f))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            color = StColors.red,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
