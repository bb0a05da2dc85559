package com.alvidex.gateway.mms

import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Encodeur de PDU wap-230-wsp pour le M-Send.req du client MMS.
 *
 * Le champ `Date` est optionnel : il n'est écrit que si `dateSeconds` est fourni.
 */
object MmsPduEncoder {

    // Champs (en-têtes) MMS (WSP field names).
    const val FIELD_CONTENT_TYPE = 0x04 or 0x80

    const val FIELD_MESSAGE_TYPE = 0x0C or 0x80
    const val FIELD_TRANSACTION_ID = 0x18 or 0x80
    const val FIELD_MMS_VERSION = 0x0D or 0x80
    const val FIELD_DATE = 0x05 or 0x80
    const val FIELD_TO = 0x17 or 0x80
    const val FIELD_SUBJECT = 0x16 or 0x80
    const val FIELD_FROM = 0x09 or 0x80
    const val FIELD_MESSAGE_CLASS = 0x0A or 0x80
    const val FIELD_DELIVERY_REPORT = 0x06 or 0x80
    const val FIELD_READ_REPORT = 0x10 or 0x80

    // Valeurs d'en-tête.
    const val MESSAGE_TYPE_SEND_REQ = 0x80
    const val MESSAGE_CLASS_PERSONAL = 0x80
    const val VALUE_YES = 0x80
    const val VALUE_NO = 0x81
    const val INSERT_ADDRESS_TOKEN = 0x81

    // MMS-Version : 1.2
    const val MMS_VERSION_1_2 = ((1 shl 4) or 2) or 0x80

    // Paramètres Content-Type
    const val PARAM_TYPE = 0x09 or 0x80          // content-type de la partie racine
    const val PARAM_START = 0x0A or 0x80         // Content-ID de la partie racine
    const val PARAM_CHARSET = 0x01 or 0x80       // Well-known-Character-Set
    const val PARAM_NAME = 0x05 or 0x80          // nom logique (SMIL)

    const val CHARSET_UTF8_MIBENUM = 106

    /** Content-ID / Content-Location réservés à la partie SMIL. */
    const val SMIL_LOCATION = "smil.xml"
    const val SMIL_CONTENT_ID = "smil"
    const val SMIL_MIME = "application/smil"

    const val CT_MULTIPART_RELATED = 0x33 or 0x80

    // Headers de partie
    const val PART_HEADER_CONTENT_ID = 0x40 or 0x80       // "192"
    const val PART_HEADER_CONTENT_LOCATION = 0x0E or 0x80 // "142"

    // Value-length au-delà de 30 octets : 31 puis uintvar.
    const val LENGTH_QUOTE = 31

    // Quoted-string
    const val QUOTED_STRING_FLAG = 0x22        // 34
    /**
     * Quote : précède un text-string dont le 1er octet a le bit de poids fort
     * (valeur ≥ 0x80), pour ne pas le confondre avec un short-integer.
     */
    const val TEXT_QUOTE = 0x7F                // 127

    // -------------------------------- assemblage ------------------------------

    /**
     * Assemble les parties pour le M-Send.req : SMIL **en 1er**, puis
     * le texte (pièce jointe .txt dédiée), puis les médias.
     */
    fun buildParts(text: String?, attachments: List<MmsAttachment>): List<MmsPart> {
        val used = HashSet<String>()
        // The SMIL location is reserved before any other name is handed out, so no attachment or
        // text part can take the name smil.xml.
        used.add(SMIL_LOCATION)

        val media = attachments.mapIndexed { index, attachment ->
            val fileName = sanitizeFileName(attachment.fileName, attachment.mime, index)
            // A duplicate name gets a numeric suffix before the extension; e.g. a second photo.jpg
            // becomes photo_1.jpg and a third photo_2.jpg.
            val location = uniqueName(fileName, used)
            MmsPart(
                contentType = normalizeMime(attachment.mime),
                data = attachment.data,
                contentLocation = location,
                contentId = location,
            )
        }

        // Texte en pièce jointe .txt (UTF-8).
        var textPart: MmsPart? = null
        if (!text.isNullOrEmpty()) {
            // The text part's name is picked after the media names, so it becomes text_0_1.txt
            // when an attachment already took text_0.txt.
            val textLoc = uniqueName("text_0.txt", used)
            textPart = MmsPart(
                contentType = "text/plain",
                data = text.toByteArray(Charsets.UTF_8),
                contentLocation = textLoc,
                contentId = textLoc,
                utf8Text = true,
            )
        }

        var smil = buildSmil(media, textPart)
        val smilPart = MmsPart(
            SMIL_MIME,
            smil.toByteArray(Charsets.UTF_8),
            SMIL_CONTENT_ID,
            SMIL_LOCATION
        )
        // The order is SMIL first, then text, then media; the SMIL must come first to serve as the
        // start part.
        val result = buildList {
            add(smilPart)
            textPart?.let { add(it) } // 2e : texte
            addAll(media)             // 3e+ : médias
        }
        return result
    }

    // --------------------------------- SMIL -----------------------------------

    /**
     * Layout SMIL 320x480 : photo en haut (320x320), texte en bas (320x160).
     */
    fun buildSmil(mediaParts: List<MmsPart>, textPart: MmsPart?): String {
        // Only images and videos get the split layout; audio, vCard and other parts leave the
        // whole 320x480 screen to the Text region.
        val hasVisual = mediaParts.any {
            it.contentType.startsWith("image/") || it.contentType.startsWith("video/")
        }
        val sb = StringBuilder(
            "<smil><head><layout>" +
                "<root-layout width=\"320px\" height=\"480px\"/>"
        )
        if (hasVisual) {
            sb.append(
                "<region id=\"Image\" left=\"0\" top=\"0\" " +
                    "width=\"320px\" height=\"320px\" fit=\"meet\"/>"
            )
            sb.append(
                "<region id=\"Text\" left=\"0\" top=\"320\" " +
                    "width=\"320px\" height=\"160px\" fit=\"meet\"/>"
            )
        } else {
            // Texte seul, ou pièce jointe(s) vCard/audio (pas de visuel) :
            // une grande région "Text".
            sb.append(
                "<region id=\"Text\" left=\"0\" top=\"0\" " +
                    "width=\"320px\" height=\"480px\" fit=\"meet\"/>"
            )
        }
        sb.append("</layout></head><body>")

        // 1 <par> par média : seul le 1er partage la diapo avec le texte.
        val slides = max(1, mediaParts.size)
        for (i in 0 until slides) {
            sb.append("<par dur=\"5000ms\">")
            val part = mediaParts.getOrNull(i)
            if (part != null) {
                val loc = xmlEscape(part.contentLocation)
                val mime = part.contentType
                when {
                    mime.startsWith("image/") ->
                        sb.append("<img src=\"").append(loc).append("\" region=\"Image\"/>")
                    mime.startsWith("video/") ->
                        sb.append("<video src=\"").append(loc).append("\" region=\"Image\"/>")
                    mime.startsWith("audio/") ->
                        sb.append("<audio src=\"").append(loc).append("\"/>")
                    // vCard (text/x-vcard) ou autre texte spécifique.
                    mime.startsWith("text/") ->
                        sb.append("<text src=\"").append(loc).append("\" region=\"Text\"/>")
                    else ->
                        sb.append("<ref src=\"").append(loc).append("\"/>")
                }
            }
            // The text appears only on the first slide; later slides carry their media alone.
            if (i == 0 && textPart != null) {
                sb.append("<text src=\"")
                    .append(xmlEscape(textPart.contentLocation))
                    .append("\" region=\"Text\"/>")
            }
            sb.append("</par>")
        }
        sb.append("</body></smil>")
        return sb.toString()
    }

    // ----------------------------- M-Send.req (PDU) ---------------------------

    /**
     * Encode un M-Send.req (wap-230-wsp).
     *
     * Le Content-Type du message est `multipart/related` ; les paramètres
     * start et type sont ajoutés si une partie porte le Content-ID `startContentId`.
     */
    fun encodeSendRequest(
        transactionId: String,
        recipients: List<String>,
        subject: String?,
        parts: List<MmsPart>,
        startContentId: String? = SMIL_CONTENT_ID,
        dateSeconds: Long? = null, // null = omis
    ): ByteArray {
        require(recipients.isNotEmpty()) { "Au moins un destinataire est requis" }
        // The Transaction-ID must be printable ASCII, which keeps its first octet below 0x80 and
        // its text-string free of a Quote.
        require(transactionId.isNotEmpty() && transactionId.all { it.code in 0x20..0x7E }) {
            "Transaction-ID invalide"
        }

        val headers = ByteArrayOutputStream().apply {
            write(FIELD_MESSAGE_TYPE); write(MESSAGE_TYPE_SEND_REQ)
            write(FIELD_TRANSACTION_ID); write(textString(transactionId))
            write(FIELD_MMS_VERSION); write(MMS_VERSION_1_2)
            if (dateSeconds != null) {
                write(FIELD_DATE); write(longInteger(dateSeconds))
            }
            // From : insert-address-token (Value-length 1 <octet>) — le MMSC insère l'expéditeur.
            write(FIELD_FROM); write(valueLength(1)); write(INSERT_ADDRESS_TOKEN)
            for (destination in recipients) {
                write(FIELD_TO); write(textString(formatAddress(destination)))
            }
            if (!subject.isNullOrEmpty()) {
                write(FIELD_SUBJECT); write(encodedStringUtf8(subject))
            }
            write(FIELD_MESSAGE_CLASS); write(MESSAGE_CLASS_PERSONAL)
            write(FIELD_DELIVERY_REPORT); write(VALUE_NO)
            write(FIELD_READ_REPORT); write(VALUE_NO)
            // This field name is written last among the headers so that the multipart body follows
            // directly after its value.
            write(FIELD_CONTENT_TYPE)
        }

        val ctStream = ByteArrayOutputStream().apply {
            write(CT_MULTIPART_RELATED)
            if (startContentId != null) {
                // The start and type parameters are written only when a part really has this
                // Content-ID, so the message never names a root part that is absent.
                val start = parts.firstOrNull { it.contentId == startContentId }
                if (start != null) {
                    write(PARAM_START); write(textString(angleBracket(startContentId)))
                    write(PARAM_TYPE); write(textString(start.contentType))
                }
            }
        }
        val ctField = ctStream.toByteArray()

        // The Content-Type value is built in a separate buffer first because its Value-length
        // prefix must be known before the bytes are written.
        headers.write(valueLength(ctField.size)) // Value-length de "Content-Type:"
        headers.write(ctField)

        // Corps multipart
        headers.write(encodeMultipartBody(parts))
        return headers.toByteArray()
    }

    /** Sérialise le corps multipart (nombre de parties + en-têtes + données). */
    fun encodeMultipartBody(parts: List<MmsPart>): ByteArray {
        val body = ByteArrayOutputStream()
        body.write(uintvar(parts.size.toLong()))
        for (part in parts) {
            val ctField = encodePartContentType(part)
            val headers = ByteArrayOutputStream().apply {
                write(PART_HEADER_CONTENT_ID)
                write(quotedString(angleBracket(part.contentId)))
                write(PART_HEADER_CONTENT_LOCATION)
                write(textString(part.contentLocation))
            }.toByteArray()

            // Headers-length = ctField + headers (sans les donnees).
            val headersLength = ctField.size + headers.size
            body.write(uintvar(headersLength.toLong()))
            body.write(uintvar(part.data.size.toLong()))
            body.write(ctField)
            body.write(headers)
            body.write(part.data)
        }
        return body.toByteArray()
    }

    /** Content-Type d'une partie : [Value-length][media][Name][charset]. */
    fun encodePartContentType(part: MmsPart): ByteArray {
        val out = ByteArrayOutputStream().apply {
            write(encodeMedia(part.contentType))
            // Content-Location comme paramètre (nom de la partie dans le SMIL).
            write(PARAM_NAME); write(textString(part.contentLocation))
            // Charset UTF-8 pour les parties texte.
            if (part.utf8Text) {
                write(PARAM_CHARSET); write(shortInteger(CHARSET_UTF8_MIBENUM))
            }
        }.toByteArray()

        // Value-length suivi du media et des paramètres.
        return ByteArrayOutputStream().apply {
            write(valueLength(out.size))
            write(out)
        }.toByteArray()
    }

    // ----------------------------- primitives WSP -----------------------------

    /** Encode un type media : code court (WHT) si connu, sinon text-string. */
    fun encodeMedia(mime: String): ByteArray {
        val base = normalizeMime(mime)
        // Types missing from the table are sent as a text-string of the normalized name.
        val code = WELL_KNOWN_CONTENT_TYPES[base]
        return if (code != null) {
            // Short-integer = code | 0x80 (bit de poids fort à 1).
            byteArrayOf(shortInteger(code).toByte())
        } else {
            textString(base)
        }
    }

    /** short-integer (1 octet, 0..127) -> valeur | 0x80. */
    fun shortInteger(value: Int): Int {
        // Values outside 0..127 would clash with the high-bit marker, so they are refused rather
        // than masked.
        require(value in 0..127) { "short-integer hors limites : $value" }
        return value or 0x80
    }

    /** long-integer : [nb d'octets][octets big-endian]. */
    fun longInteger(value: Long): ByteArray {
        require(value >= 0) { "long-integer négatif : $value" }
        val octets = ArrayList<Byte>(8)
        var v = value
        // The do-while emits at least one octet, so zero encodes as 0x01 0x00 and never as an
        // empty long-integer.
        do {
            octets.add((v and 0xFF).toByte())
            v = v ushr 8
        } while (v != 0L)
        val out = ByteArray(1 + octets.size)
        out[0] = octets.size.toByte()
        for (i in octets.indices) {
            // Octets were collected least significant first, so they are copied back in reverse;
            // e.g. 0x012345 gives 0x03 0x01 0x23 0x45.
            out[1 + i] = octets[octets.size - 1 - i] // big-endian
        }
        return out
    }

    /**
     * Integer-value : **short-integer** (bit 0x80, plage 0..127), sinon
     * **long-integer** (octet de longueur en préfixe).
     */
    fun integerValue(value: Long): ByteArray =
        if (value in 0..127) byteArrayOf(shortInteger(value.toInt()).toByte())
        else longInteger(value)

    /** uintvar (varint 7 bits, MSB=continuation) — 0..2^32-1. */
    fun uintvar(value: Long): ByteArray {
        require(value in 0..((1L shl 32) - 1)) { "uintvar hors limites : $value" }
        val octets = ArrayList<Byte>(5)
        // The least significant 7 bits go in first with the continuation bit clear, then the list
        // is reversed so the output is big-endian; e.g. 300 gives 0x82 0x2C.
        octets.add((value and 0x7F).toByte()) // dernier octet, MSB à 0
        var v = value ushr 7
        while (v != 0L) {
            octets.add(((v and 0x7F) or 0x80).toByte())
            v = v ushr 7
        }
        octets.reverse()
        return octets.toByteArray()
    }

    /** Value-length : directe si ≤30, sinon 31 (0x1F) + uintvar. */
    fun valueLength(length: Int): ByteArray {
        require(length >= 0) { "value-length négative : $length" }
        if (length <= 30) {
            return byteArrayOf(length.toByte())
        }
        // Lengths above 30 cannot be a single octet because 31 is the quote marker; e.g. 200 gives
        // 0x1F 0x81 0x48.
        return byteArrayOf(0x1F) + uintvar(length.toLong())
    }

    /**
     * text-string : texte + octet nul de fin. Si le 1er octet vaut 0x80 ou plus,
     * il est précédé du Quote 127 (0x7F).
     */
    fun textString(text: String): ByteArray {
        val payload = text.toByteArray(Charsets.UTF_8)
        // A NUL inside the payload would end the text-string early and shift every later field, so
        // it is rejected rather than written.
        require(!payload.any { it == 0.toByte() }) { "text-string contenant un octet nul" }
        val out = ByteArrayOutputStream(payload.size + 2)
        // Any leading octet of 0x80 or more, including the first byte of a multi-byte UTF-8
        // character, would otherwise be read as a short-integer, so the 0x7F Quote is inserted
        // first.
        if (payload.isNotEmpty() && (payload[0].toInt() and 0xFF) >= 0x80) {
            out.write(TEXT_QUOTE)
        }
        out.write(payload)
        out.write(0)
        return out.toByteArray()
    }

    /** quoted-string : [0x22][texte][octet nul]. */
    fun quotedString(text: String): ByteArray {
        val payload = text.toByteArray(Charsets.UTF_8)
        require(!payload.any { it == 0.toByte() }) { "quoted-string contenant un octet nul" }
        val out = ByteArrayOutputStream(payload.size + 2)
        out.write(QUOTED_STRING_FLAG)
        out.write(payload)
        out.write(0)
        return out.toByteArray()
    }

    /** Encoded-string-value : short-integer charset(UTF-8) + text-string, avec value-length. */
    fun encodedStringUtf8(text: String): ByteArray {
        // The UTF-8 charset code 106 goes before the text so the subject can carry non-ASCII
        // characters.
        val inner = byteArrayOf(shortInteger(CHARSET_UTF8_MIBENUM).toByte()) + textString(text)
        return valueLength(inner.size) + inner
    }

    // ------------------------------- helpers ----------------------------------

    fun formatAddress(address: String): String {
        val stripped = address.trim()
        // Email addresses and addresses that already carry a /TYPE= suffix pass through unchanged.
        if (stripped.contains('@') || stripped.contains("/TYPE=", ignoreCase = true)) {
            return stripped
        }
        // MSISDN : garder chiffres et '+' d'en-tête.
        val digits = buildString {
            for ((index, ch) in stripped.withIndex()) {
                // Only ASCII digits are kept, since isDigit alone would also accept digits from
                // other scripts.
                if (ch.isDigit() && ch.code < 0x80) {
                    append(ch)
                } else if (ch == '+' && index == 0) {
                    append(ch)
                }
            }
        }
        // An address with no digits left, such as "+" alone, is rejected.
        require(digits.any { it.isDigit() }) { "Numéro de destinataire invalide" }
        // A number like "+33 6 12" becomes "+33612/TYPE=PLMN".
        return "$digits/TYPE=PLMN"
    }

    /** Nom de fichier sûr : racine alphanumérique + extension MIME. */
    fun sanitizeFileName(raw: String?, mime: String, index: Int): String {
        // Only the last path segment is kept, whether the separator is a slash or a backslash.
        val base = (raw ?: "").substringAfterLast('/').substringAfterLast('\\')
        val cleaned = StringBuilder()
        for (ch in base) {
            val keep = (ch in 'a'..'z') || (ch in 'A'..'Z') || (ch in '0'..'9') ||
                ch == '.' || ch == '_' || ch == '-'
            cleaned.append(if (keep) ch else '_')
        }
        // Leading and trailing dots and underscores are stripped and the name is capped at 60
        // characters; a name left empty falls back to fichier_ plus the index.
        val trimmed = cleaned.toString().trim('.', '_').take(60)
        val root = trimmed.ifEmpty { "fichier_$index" }
        // A name that still holds a dot is assumed to have an extension and is returned without
        // adding one from the MIME type.
        if (root.contains('.')) {
            return root
        }
        return root + extensionFor(mime)
    }

    fun extensionFor(mime: String): String = when (normalizeMime(mime)) {
        "image/jpeg" -> ".jpg"
        "image/png" -> ".png"
        "image/gif" -> ".gif"
        "image/bmp" -> ".bmp"
        "image/webp" -> ".webp"
        "image/vnd.wap.wbmp" -> ".wbmp"
        "image/heic", "image/heif" -> ".heic"
        "video/mp4" -> ".mp4"
        "video/3gpp" -> ".3gp"
        "audio/mp4", "audio/aac" -> ".m4a"
        "audio/amr" -> ".amr"
        "audio/mpeg" -> ".mp3"
        "text/plain" -> ".txt"
        "text/x-vcard" -> ".vcf"
        "application/pdf" -> ".pdf"
        else -> ".bin"
    }

    fun normalizeMime(mime: String): String {
        // Parameters after a semicolon are dropped and case is folded, so "Image/JPG; q=1" maps to
        // image/jpeg.
        val base = mime.substringBefore(';').trim().lowercase()
        return when (base) {
            "image/jpg", "image/pjpeg" -> "image/jpeg"
            "" -> "application/octet-stream"
            else -> base
        }
    }

    private fun uniqueName(candidate: String, used: MutableSet<String>): String {
        if (candidate !in used) {
            used.add(candidate)
            return candidate
        }
        val dot = candidate.lastIndexOf('.')
        // A dot at position 0 is not treated as an extension, so ".x" becomes ".x_1".
        val stem = if (dot > 0) candidate.substring(0, dot) else candidate
        val suffix = if (dot > 0) candidate.substring(dot) else ""
        var counter = 1
        while (true) {
            val next = "${stem}_$counter$suffix"
            if (next !in used) {
                used.add(next)
                return next
            }
            counter++
        }
    }

    /**
     * Content-IDs are sent in angle brackets; an ID already wrapped in them is left as it is.
     */
    private fun angleBracket(id: String): String =
        if (id.startsWith("<") && id.endsWith(">")) id else "<$id>"

    /**
     * Part names are escaped before going into SMIL src attributes so a quote or an ampersand
     * cannot break the markup.
     */
    private fun xmlEscape(s: String): String = buildString {
        for (ch in s) {
            when (ch) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&apos;")
                else -> append(ch)
            }
        }
    }

    // Tables WHT — WSP Assigned Numbers (Well-known Content Types).
    private val WELL_KNOWN_CONTENT_TYPES: Map<String, Int> = mapOf(
        "*/*" to 0x00,
        "text/*" to 0x01,
        "text/html" to 0x02,
        "text/plain" to 0x03,
        "text/x-vcalendar" to 0x06,
        "text/x-vcard" to 0x07,
        "image/*" to 0x1C,
        "image/gif" to 0x1D,
        "image/jpeg" to 0x1E,
        "image/tiff" to 0x1F,
        "image/png" to 0x20,
        "image/vnd.wap.wbmp" to 0x21,
        "application/vnd.wap.multipart.mixed" to 0x23,
        "application/xml" to 0x27,
        "text/xml" to 0x28,
        "application/vnd.wap.multipart.related" to 0x33,
    )
}
