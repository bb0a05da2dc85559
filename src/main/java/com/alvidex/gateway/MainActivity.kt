package com.alvidex.gateway

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.alvidex.gateway.engine.GatewayStatus

/**
 * Activité principale — interface Compose.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Contenu dessiné bord à bord : barres système transparentes
        // au style sombre (icônes claires).
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // Edge-to-edge styling is set before super.onCreate, so the window is configured before
        // the base activity sets itself up.
        super.onCreate(savedInstanceState)
        // GatewayStatus is initialised here as well as in the Application; the application context
        // keeps it from holding this activity.
        GatewayStatus.init(applicationContext)
        setContent { MainContent() }
    }
}
