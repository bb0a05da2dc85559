package com.alvidex.gateway.ui.screens

/** Onglets de l'écran de connexion, dans l'ordre d'affichage (l'indicateur en dépend). */
enum class AuthTab { Login, Register }
