package com.alvidex.gateway.mms

/** Une partie d'un MMS ; [utf8Text] indique une partie texte encodée en UTF-8. */
class MmsPart(
    val contentType: String,
    val data: ByteArray,
    val contentId: String,
    val contentLocation: String,
    val utf8Text: Boolean = false,
)
