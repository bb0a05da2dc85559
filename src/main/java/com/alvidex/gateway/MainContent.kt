package com.alvidex.gateway

import androidx.compose.runtime.Composable
import com.alvidex.gateway.ui.AppRoot
import com.alvidex.gateway.ui.theme.AppTheme

/** Contenu de [MainActivity] : l'interface dans le thème de l'app. */
@Composable
fun MainContent() {
    AppTheme { AppRoot() }
}
