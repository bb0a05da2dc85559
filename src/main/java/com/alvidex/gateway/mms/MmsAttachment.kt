package com.alvidex.gateway.mms

/** Une pièce jointe d'un envoi MMS sortant. */
class MmsAttachment(val fileName: String, val mime: String, val data: ByteArray)
