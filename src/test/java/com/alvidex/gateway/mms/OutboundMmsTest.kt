package com.alvidex.gateway.mms

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.telephony.SmsManager
import com.alvidex.gateway.AppTest
import com.alvidex.gateway.Harness
import com.alvidex.gateway.engine.GatewayService
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OutboundMmsTest : AppTest() {

    /** A noisy photo far above the carrier's 300 KiB budget. */
    private fun photo(): ByteArray {
        // The fixed seed keeps the PNG size the same from run to run.
        val random = Random(7)
        val bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888)
        for (y in 0 until 900) for (x in 0 until 1200) {
            // Per-pixel noise defeats PNG compression, which keeps the file well over the budget.
            bitmap.setPixel(x, y, Color.rgb((x / 5 + random.nextInt(60)) % 256, (y / 4) % 256, random.nextInt(256)))
        }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Test
    fun downloadsFitsAndSendsThePhotoThenReportsTheCarrierVerdict() {
        Harness.grantAll()
        val user = Harness.signIn("mms")
        val png = photo()
        // The test is only meaningful if the input really exceeds the 300 KiB budget.
        assertTrue(png.size > 300 * 1024)
        val id = server.queueMms(user, "+33612345678", "Photo du jour", listOf(server.storeMedia(png, "image/png")))
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))

        GatewayService.start(app)
        // The longer wait covers downloading the media and re-encoding the photo.
        assertTrue(Harness.waitUntil(30_000) { sms.lastSentMultimediaMessageParams != null })
        val sent = sms.lastSentMultimediaMessageParams.sentIntent!!
        // The PDU path travels in the sent intent, and the file has to stay on disk until the
        // carrier result arrives.
        val pduFile = File(shadowOf(sent).savedIntent.getStringExtra(MmsSender.EXTRA_PDU_PATH)!!)
        val pdu = pduFile.readBytes()
        // M-Send.req to the recipient, within the budget, the photo re-encoded as JPEG, the text kept.
        assertArrayEquals(byteArrayOf(0x8C.toByte(), 0x80.toByte()), pdu.copyOfRange(0, 2))
        assertTrue(pdu.size <= 300 * 1024)
        // ISO-8859-1 maps each byte to exactly one char, so ASCII fields can be searched in the
        // raw PDU.
        val text = String(pdu, Charsets.ISO_8859_1)
        assertTrue(text.contains("+33612345678/TYPE=PLMN"))
        assertTrue(text.contains("Photo du jour"))
        // The media has no name, so it gets the default piece-1, with the extension switched to
        // jpg after re-encoding.
        assertTrue(text.contains("piece-1.jpg"))

        // The MMSC accepts it: M-Send.conf with X-Mms-Response-Status OK.
        val conf = byteArrayOf(0x8C.toByte(), 0x81.toByte(), 0x92.toByte(), 0x80.toByte())
        sent.send(app, Activity.RESULT_OK, Intent().putExtra(SmsManager.EXTRA_MMS_DATA, conf))
        assertTrue(Harness.waitUntil { server.callbackEvents(id) == listOf("sending", "sent") })
        // Handling the result also deletes the PDU file.
        assertFalse(pduFile.exists())
    }
}
