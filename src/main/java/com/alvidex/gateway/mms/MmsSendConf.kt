package com.alvidex.gateway.mms

/**
 * Lecture minimale d'un M-Send.conf binaire (WAP-209) : décodage des champs de l'en-tête
 * (parcours Text / Short-integer / longueur-valeur, sans WSP Content-Type), lecture de
 * X-Mms-Message-Type et X-Mms-Response-Status.
 */
object MmsSendConf {
    /**
     * Binary field codes with the high bit set, as read from the PDU header.
     */
    private const val HEADER_MESSAGE_TYPE = 0x8C
    private const val HEADER_RESPONSE_STATUS = 0x92
    private const val HEADER_RESPONSE_TEXT = 0x93
    private const val MESSAGE_TYPE_SEND_CONF = 0x81
    const val RESPONSE_STATUS_OK = 0x80

    data class Result(val responseStatus: Int?, val responseText: String?)

    /** L'en-tête doit déclarer un M-Send.conf pour être retenu. */
    fun parse(pdu: ByteArray?): Result? {
        /**
         * A null or empty PDU gives null, the same result as an unparseable one.
         */
        if (pdu == null || pdu.isEmpty()) return null
        return try {
            parseHeaders(pdu)
        } catch (e: IndexOutOfBoundsException) {
            null // PDU tronqué
        } catch (e: IllegalArgumentException) {
            null // valeur illégale (valeur tronquée, uintvar trop grand…)
        }
    }

    private fun parseHeaders(p: ByteArray): Result? {
        var responseStatus: Int? = null
        var responseText: String? = null
        var isSendConf = false

        var i = 0
        while (i < p.size) {
            val h = p[i].toInt() and 0xFF
            // Field names below 0x80 are text, so the NUL-terminated name is skipped, then its
            // value.
            if (h < 0x80) { // champ d'en-tête à nom texte, à ignorer
                i = skipValue(p, skipText(p, i)) // sauter le nom texte du champ
                continue
            }
            // Past this point i points at the field value, not at the field code.
            i++
            when (h) {
                HEADER_RESPONSE_STATUS -> {
                    // Response-Status is a single short-integer byte, e.g. 0x80 for OK, so it is
                    // read without skipValue.
                    responseStatus = p[i].toInt() and 0xFF
                    i++
                }
                HEADER_RESPONSE_TEXT -> {
                    // readEncodedString does not move i; skipValue then moves past the same bytes.
                    responseText = readEncodedString(p, i)
                    i = skipValue(p, i)
                }
                HEADER_MESSAGE_TYPE -> {
                    isSendConf = (p[i].toInt() and 0xFF) == MESSAGE_TYPE_SEND_CONF
                    // Any other message type stops parsing at once, so later fields of that PDU
                    // are never read.
                    if (!isSendConf) return null
                    i++
                }
                else -> i = skipValue(p, i)
            }
        }
        // A PDU with no X-Mms-Message-Type field is rejected even if a status was found.
        return if (isSendConf) Result(responseStatus, responseText) else null
    }

    /** Saute une valeur (champ Para-value) commençant à p[i] ; retourne l'index suivant. */
    private fun skipValue(p: ByteArray, start: Int): Int {
        val lead = p[start].toInt() and 0xFF
        val end = when {
            // Length 0–30 is stored in the lead byte itself, e.g. 0x03 at start 10 gives end 14.
            lead <= 30 -> start + 1 + lead // longueur courte
            lead == 31 -> { // longueur longue (uintvar qui suit)
                val (len, after) = readUintvar(p, start + 1)
                after + len
            }
            // Values 32–127 start a text string, which runs up to and including its NUL.
            lead < 0x80 -> skipText(p, start) // chaîne texte
            else -> start + 1 // valeur unique courte (Short-integer…)
        }
        // Un PDU tronqué ne doit pas faire avancer l'index jusqu'à ce qu'une autre
        // opération tente de lire hors limites.
        if (end > p.size) throw IllegalArgumentException("valeur tronquée")
        return end
    }

    /** Saute une Text-string (NUL final) ; retourne l'index après le 0x00. */
    private fun skipText(p: ByteArray, start: Int): Int {
        var i = start
        while (p[i] != 0.toByte()) i++
        return i + 1
    }

    /** Lit un uintvar (big-endian, par paquets de 7 bits) ; retourne (valeur, index suivant). */
    private fun readUintvar(p: ByteArray, start: Int): Pair<Int, Int> {
        var value = 0L
        var i = start
        // Each byte adds 7 bits, e.g. 0x81 0x00 gives 128. A sixth continuation byte is rejected.
        repeat(5) { // 5 octets × 7 bits, c'est le maximum pour un entier
            val b = p[i++].toLong() and 0xFF
            value = (value shl 7) or (b and 0x7F)
            if (b and 0x80L == 0L) {
                // The value is built in a Long so that an oversized value is caught here and does
                // not wrap.
                if (value > Int.MAX_VALUE) throw IllegalArgumentException("uintvar trop grand")
                return Pair(value.toInt(), i)
            }
        }
        throw IllegalArgumentException("uintvar invalide")
    }

    /** Encoded-string (X-Mms-Response-Text) : partie Char-set optionnelle puis chaîne en octets. */
    private fun readEncodedString(p: ByteArray, start: Int): String {
        val lead = p[start].toInt() and 0xFF
        val (valueStart, valueEnd) = when {
            lead <= 30 -> {
                val s = skipCharset(p, start + 1)
                s to start + 1 + lead
            }
            lead == 31 -> {
                val (len, after) = readUintvar(p, start + 1)
                skipCharset(p, after) to after + len
            }
            else -> start to skipText(p, start) // Text-string directe
        }
        var s = valueStart
        // Octet 0x7F éventuel devant le texte : on le saute.
        if (s < valueEnd && p[s] == 0x7F.toByte()) s++
        var e = s
        // The p.size check stops the scan when a declared length goes past the end of the PDU.
        while (e < valueEnd && e < p.size && p[e] != 0.toByte()) e++
        return String(p, s, e - s, Charsets.UTF_8)
    }

    /** Saute un éventuel Char-set d'Encoded-string (entier court ou valeur longueur-valeur). */
    private fun skipCharset(p: ByteArray, start: Int): Int {
        val len = p[start].toInt() and 0xFF
        // A lead byte of 0x80 or more is a one-byte short-integer charset. A lower byte is used as
        // a length to skip.
        return if (len < 0x80) start + 1 + len else start + 1
    }

    fun describeStatus(status: Int): String {
        val meaning = when (status) {
            0x81 -> "erreur non précisée"
            0x82 -> "service refusé"
            0x83 -> "message mal formé"
            0x84 -> "adresse du destinataire introuvable"
            0x85 -> "message introuvable"
            0x86 -> "problème réseau"
            0x87 -> "contenu refusé"
            0x88 -> "message non pris en charge"
            in 0xC0..0xDF -> "échec temporaire"
            in 0xE0..0xFF -> "échec définitif"
            else -> "statut inconnu"
        }
        return "MMS refusé par le serveur MMS de l'opérateur : $meaning " +
            "(X-Mms-Response-Status 0x${Integer.toHexString(status)})"
    }
}
