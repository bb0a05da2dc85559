package com.alvidex.gateway.data

/** Pièce jointe d'un MMS, à télécharger depuis le serveur par son [id]. */
data class MediaRef(
    val id: String,
    val name: String,
    val mime: String,
    val size: Long?,
)
