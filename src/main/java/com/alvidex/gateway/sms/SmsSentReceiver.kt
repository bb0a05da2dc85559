/*
 * Records the send result for one SMS part, from the broadcasts whose intents SmsSender builds
 * with the message id and part index as extras. onReceive reads the result code, then hands the
 * work to GatewayIo.runAsync. handle queues a sent or failed callback for that part and records it
 * in the database. Counters change only once every part has been recorded, and a sync is then
 * requested.
 */
package com.alvidex.gateway.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alvidex.gateway.data.GatewayDatabase
import com.alvidex.gateway.data.PendingCallback
import com.alvidex.gateway.engine.GatewayIo
import com.alvidex.gateway.engine.GatewayService
import com.alvidex.gateway.engine.GatewayStatus

/**
 * Reçoit le résultat d'envoi d'un SMS (un broadcast par partie d'un
 * multipart) et l'enregistre.
 */
class SmsSentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsSender.ACTION_SENT) return
        // The result code is read here, during onReceive; the async block uses only this captured
        // value.
        val resultCode = resultCode
        val appContext = context.applicationContext
        GatewayIo.runAsync(this) {
            GatewayStatus.init(appContext)
            handle(appContext, intent, resultCode)
        }
    }

    private fun handle(context: Context, intent: Intent, code: Int) {
        // Without a message id the result cannot be tied to a message, so the broadcast is
        // dropped.
        val messageId = intent.getStringExtra(SmsSender.EXTRA_MESSAGE_ID) ?: return
        val partIndex = intent.getIntExtra(SmsSender.EXTRA_PART_INDEX, 0)
        val success = SmsResultCodes.isSuccess(code)

        val db = GatewayDatabase.get(context)
        // Callback à transmettre pour cette partie.
        db.enqueueCallback(
            PendingCallback(
                messageId = messageId,
                partIndex = partIndex,
                event = if (success) "sent" else "failed",
                errorCode = if (success) null else code,
                errorLabel = if (success) null else SmsResultCodes.label(code),
            )
        )

        val r = db.recordPart(messageId, failed = !success)
        // For a three-part message whose second part failed, nothing is counted until the third
        // result arrives, then one failure.
        if (r.complete) {
            if (r.anyFailed) {
                GatewayStatus.incrementFailed()
                GatewayStatus.error("Échec d’envoi SMS : ${SmsResultCodes.describe(code)}")
            } else {
                GatewayStatus.incrementSent()
                GatewayStatus.log("out", "SMS envoyé")
            }
        }
        // Relance la synchronisation du service.
        GatewayService.requestSync(context)
    }
}
