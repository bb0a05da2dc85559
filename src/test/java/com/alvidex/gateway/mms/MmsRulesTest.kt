package com.alvidex.gateway.mms

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MmsRulesTest {

    /**
     * A String becomes its bytes plus a terminating NUL, and an Int becomes one byte (values above
     * 255 are truncated).
     */
    private fun bytes(vararg parts: Any): ByteArray = parts.flatMap { part ->
        when (part) {
            is String -> (part.toByteArray() + 0).toList()
            is Int -> listOf(part.toByte())
            else -> error(part)
        }
    }.toByteArray()

    @Test
    fun sendConfIsReadOnlyFromAWholeSendConf() {
        // The status and text are found wherever they sit among the other headers, including after
        // a header whose name is given as text.
        assertEquals(MmsSendConf.Result(0x80, "Ok"),
            MmsSendConf.parse(bytes(0x8C, 0x81, 0x98, "T1", 0x8D, 0x92, 0x92, 0x80, 0x93, "Ok")))
        // Encoded-string with its charset, and a header named in text before it.
        assertEquals(MmsSendConf.Result(0xE0, "Refus"),
            MmsSendConf.parse(bytes(0x8C, 0x81, "X-Extra", "v", 0x92, 0xE0, 0x93, 7, 0xEA, "Refus")))
        // The same headers after a different second byte give null rather than a result.
        assertNull(MmsSendConf.parse(bytes(0x8C, 0x80, 0x92, 0x80)))
        // Without the leading 0x8C byte nothing is read.
        assertNull(MmsSendConf.parse(bytes(0x92, 0x80)))
        // Input that ends inside a header value gives null, never a partial result.
        assertNull(MmsSendConf.parse(bytes(0x8C, 0x81, 0x93, 0x1F)))
        assertNull(MmsSendConf.parse(bytes(0x8C, 0x81, 0x8D, 0x05, 0x01)))
        assertNull(MmsSendConf.parse(null))
    }

    @Test
    fun mmscStatusesMapToTransientOrPermanentRefusals() {
        // 0x81, 0x86 and 0xC0–0xDF map to 921, while 0x82, 0x88 and 0xE0–0xFF map to 920.
        for (status in listOf(0x81, 0x86, 0xC0, 0xDF)) assertEquals(921, MmsResultCodes.forMmscStatus(status))
        for (status in listOf(0x82, 0x88, 0xE0, 0xFF)) assertEquals(920, MmsResultCodes.forMmscStatus(status))
        assertEquals("MMS_ERROR_14", MmsResultCodes.label(14))
    }

    @Test
    fun wspPrimitives() {
        // 300 = 2·128 + 44, so the high group 0x02 carries the continuation bit (0x82) and is
        // followed by 0x2C. Values of 2^32 and above are rejected.
        assertArrayEquals(bytes(0x82, 0x2C), MmsPduEncoder.uintvar(300))
        assertArrayEquals(bytes(0), MmsPduEncoder.uintvar(0))
        assertThrows(IllegalArgumentException::class.java) { MmsPduEncoder.uintvar(1L shl 32) }
        // Lengths up to 30 fit in one byte. 200 needs the 0x1F quote followed by the uintvar 0x81
        // 0x48 (128 + 72).
        assertArrayEquals(bytes(30), MmsPduEncoder.valueLength(30))
        assertArrayEquals(bytes(0x1F, 0x81, 0x48), MmsPduEncoder.valueLength(200))
        // A long integer is a length byte followed by big-endian bytes, and even zero gets one
        // byte.
        assertArrayEquals(bytes(3, 0x01, 0x23, 0x45), MmsPduEncoder.longInteger(0x012345))
        assertArrayEquals(bytes(1, 0), MmsPduEncoder.longInteger(0))
        // 127 fits a short integer (127 | 0x80 = 0xFF), so 128 switches to the long form.
        assertArrayEquals(bytes(0xFF), MmsPduEncoder.integerValue(127))
        assertArrayEquals(bytes(1, 0x80), MmsPduEncoder.integerValue(128))
        // "é" is UTF-8 C3 A9, and text whose first byte is 0x80 or above gets a 0x7F quote. An
        // embedded NUL would end the string early, so it is rejected.
        assertArrayEquals(bytes(0x7F, 0xC3, 0xA9, 0), MmsPduEncoder.textString("é"))
        assertThrows(IllegalArgumentException::class.java) { MmsPduEncoder.textString("a\u0000b") }
        // Case, the "jpg" alias and parameters are normalized before the lookup, giving one byte.
        // A type that is not in the table goes out as text.
        assertArrayEquals(bytes(0x9E), MmsPduEncoder.encodeMedia("Image/JPG; q=1"))
        assertArrayEquals(bytes("image/heic"), MmsPduEncoder.encodeMedia("image/heic"))
        assertEquals("application/octet-stream", MmsPduEncoder.normalizeMime(" "))
    }

    @Test
    fun addressesAndFileNames() {
        // Spaces and dashes are stripped and /TYPE=PLMN is added. Email and already-typed
        // addresses pass unchanged, and a lone "+" is rejected.
        assertEquals("+33612/TYPE=PLMN", MmsPduEncoder.formatAddress(" +33 6-12 "))
        assertEquals("a@b.fr", MmsPduEncoder.formatAddress("a@b.fr"))
        assertEquals("10.0.0.1/TYPE=IPV4", MmsPduEncoder.formatAddress("10.0.0.1/TYPE=IPV4"))
        assertThrows(IllegalArgumentException::class.java) { MmsPduEncoder.formatAddress("+") }
        // Path parts before / or \ are dropped, a space becomes "_", and the extension comes from
        // the MIME type. A blank name or ".." falls back to fichier_<index>, and an existing
        // extension is kept even when it disagrees with the MIME type.
        assertEquals("ph_oto.png", MmsPduEncoder.sanitizeFileName("../dir\\ph oto", "image/png", 0))
        assertEquals("fichier_2.amr", MmsPduEncoder.sanitizeFileName(null, "audio/amr", 2))
        assertEquals("fichier_1.bin", MmsPduEncoder.sanitizeFileName("..", "x/y", 1))
        assertEquals("scan.v2.pdf", MmsPduEncoder.sanitizeFileName("scan.v2.pdf", "image/png", 0))
    }

    @Test
    fun partsComeSmilFirstWithUniqueNamesAndTheSendRequestHeaders() {
        val jpeg = ByteArray(3) { 1 }
        val parts = MmsPduEncoder.buildParts("Salut", listOf(
            MmsAttachment("photo.jpg", "image/jpeg", jpeg),
            MmsAttachment("photo.jpg", "image/jpg", jpeg),
            MmsAttachment("text_0.txt", "text/plain", jpeg),
        ))
        // The SMIL part comes first. The body becomes text_0_1.txt because an attachment already
        // owns text_0.txt, and the repeated photo becomes photo_1.jpg.
        assertEquals(listOf("smil.xml", "text_0_1.txt", "photo.jpg", "photo_1.jpg", "text_0.txt"), parts.map { it.contentLocation })
        // image/jpg is normalized to image/jpeg.
        assertEquals("image/jpeg", parts[3].contentType)
        assertTrue(parts[1].utf8Text)
        val smil = String(parts[0].data)
        assertTrue(smil.contains("<par dur=\"5000ms\"><img src=\"photo.jpg\" region=\"Image\"/><text src=\"text_0_1.txt\" region=\"Text\"/></par>"))
        // There is one <par> per slide: photo with text, then photo_1, then text_0, so 3.
        assertEquals(3, Regex("<par ").findAll(smil).count())

        val pdu = MmsPduEncoder.encodeSendRequest("T1", listOf("+33 6 12"), null, parts)
        // Only the header prefix is compared. The recipient appears in formatted /TYPE=PLMN form.
        val head = bytes(0x8C, 0x80, 0x98, "T1", 0x8D, 0x92, 0x89, 0x01, 0x81, 0x97, "+33612/TYPE=PLMN",
            0x8A, 0x80, 0x86, 0x81, 0x90, 0x81, 0x84, 27, 0xB3, 0x8A, "<smil>", 0x89, "application/smil", 5)
        assertArrayEquals(head, pdu.copyOfRange(0, head.size))
        // An empty recipient list and a non-ASCII transaction id are both rejected.
        assertThrows(IllegalArgumentException::class.java) { MmsPduEncoder.encodeSendRequest("T", emptyList(), null, parts) }
        assertThrows(IllegalArgumentException::class.java) { MmsPduEncoder.encodeSendRequest("é", listOf("1"), null, parts) }
    }
}
