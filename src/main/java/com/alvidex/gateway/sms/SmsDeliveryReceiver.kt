package com.alvidex.gateway.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage
import android.util.Log
import com.alvidex.gateway.data.GatewayDatabase
import com.alvidex.gateway.data.PendingCallback
import com.alvidex.gateway.engine.GatewayIo
import com.alvidex.gateway.engine.GatewayService
import com.alvidex.gateway.engine.GatewayStatus

/**
 * Reçoit l'accusé de réception d'un SMS envoyé.
 *
 * L'issue est décodée par [DeliveryReport] : un accusé encore en cours est ignoré, sinon un
 * rappel `delivered` ou `undelivered` (avec le statut brut s'il est connu) est mis en file pour
 * le serveur, puis une synchronisation est demandée.
 */
class SmsDeliveryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.alvidex.gateway.SMS_DELIVERED") return
        // resultCode is read on the main thread before the async hop, since it belongs to the
        // current broadcast.
        val resultCode = resultCode
        val appContext = context.applicationContext
        // Accès base hors du thread principal.
        GatewayIo.runAsync(this) {
            GatewayStatus.init(appContext)
            handle(appContext, intent, resultCode)
        }
    }

    private fun handle(context: Context, intent: Intent, resultCode: Int) {
        // Without a message id the report cannot be matched to a send, so it is dropped without a
        // callback.
        val messageId = intent.getStringExtra(SmsSender.EXTRA_MESSAGE_ID) ?: return
        val part = intent.getIntExtra(SmsSender.EXTRA_PART_INDEX, 0)

        val format = intent.getStringExtra("format")
        val status = readPduStatus(intent, format)
        // Only Activity.RESULT_OK counts as success; it matters only when the PDU gives no usable
        // status.
        val result = DeliveryReport.classify(format, status, resultCode == Activity.RESULT_OK)
        // Accusé intermédiaire encore en cours : on attend le suivant, sans rien signaler.
        if (result.outcome == DeliveryReport.Outcome.PENDING) return

        val delivered = result.outcome == DeliveryReport.Outcome.DELIVERED

        // Rappel mis en file pour le serveur.
        val database = GatewayDatabase.get(context)
        // Every final report, delivered or not, is queued per part, so a multipart message yields
        // one callback per part.
        database.enqueueCallback(
            PendingCallback(
                messageId = messageId,
                partIndex = part,
                event = if (delivered) "delivered" else "undelivered",
                deliveryStatus = result.deliveryStatus,
            )
        )

        if (delivered) {
            // compteur incrémenté seulement si la livraison vient d'être enregistrée
            if (database.recordDelivered(messageId)) {
                GatewayStatus.incrementDelivered()
                GatewayStatus.log("out", "Accusé de réception : SMS reçu")
            }
        } else {
            GatewayStatus.error("Accusé de réception : SMS non remis au destinataire")
        }
        // Sync is requested on both branches so the queued callback reaches the server promptly.
        GatewayService.requestSync(context)
    }

    /**
     * Statut lu dans la PDU de l'extra `pdu`, décodée selon [format] (`3gpp` par défaut) ;
     * `null` si la PDU est absente, vide ou illisible.
     */
    private fun readPduStatus(intent: Intent, format: String?): Int? {
        val pdu = intent.getByteArrayExtra("pdu")?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            // A missing format falls back to 3gpp, so a 3GPP2 PDU sent without the extra would be
            // read as 3GPP.
            SmsMessage.createFromPdu(pdu, format ?: "3gpp")?.status
        } catch (e: Exception) {
            Log.w("SmsDelivery", "PDU d'accusé illisible", e)
            null
        }
    }
}
