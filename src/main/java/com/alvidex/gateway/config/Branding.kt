package com.alvidex.gateway.config

/**
 * Identité propre à la passerelle (point d'accès, lettre du logo,
 * couleur d'accent, version).
 *
 * [logoLetter] reste un repli neutre lorsque aucune lettre n'est fournie.
 */
object Branding {
    /**
     * The trailing slash is stripped so paths can be appended with a leading slash without
     * doubling it. The system property gateway.server.url, when set, replaces the baked URL.
     */
    val serverUrl: String = (System.getProperty("gateway.server.url") ?: "https://gateway.example").trimEnd('/')
    val logoLetter: String = "S".ifEmpty { "S" }

    /**
     * Couleur d'accent au format #RRGGBB, rendue opaque. Nulle si la
     * valeur n'est pas au format #RRGGBB.
     */
    val accentArgb: Long? = ""
        .takeIf { it.length == 7 && it.startsWith("#") }
        ?.substring(1)
        ?.toLongOrNull(16)
        ?.let { 0xFF000000L or it }

    /** True si Firebase est configuré pour ce build. */
    val firebaseConfigured: Boolean = true

    val appVersion: String = "2.0.0"
}
