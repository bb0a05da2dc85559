package com.alvidex.gateway.sms

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import com.alvidex.gateway.data.GatewayDatabase
import com.alvidex.gateway.data.OutboundMessage
import com.alvidex.gateway.device.DeviceInfo
import com.alvidex.gateway.engine.GatewayStatus
import com.alvidex.gateway.engine.LocalFailure

/**
 * Envoie un SMS via le SmsManager de la SIM choisie.
 *
 * Pour chaque partie du corps (un SMS long est dit multipart et expédié en
 * un seul appel) : une [PendingIntent] de confirmation d'envoi et, si le
 * message réclame un accusé de réception, une de remise. Les requestCode
 * de ces intents sont alloués par une séquence persistante [nextRequestCode].
 *
 * [send] renvoie `true` si la requête a été confiée au système (l'issue
 * effective arrivera via le broadcast de résultat), `false` sur un échec
 * local immédiat rapporté directement via [LocalFailure.report] (SMS vide,
 * numéro invalide, aucune SIM éligible, téléphonie indisponible,
 * autorisation refusée ou erreur du système).
 */
class SmsSender(private val context: Context) {

    private val db = GatewayDatabase.get(context)

    fun send(message: OutboundMessage, beforeSubmit: () -> Unit): Boolean {
        val body = message.body
        // Both null and empty bodies are rejected before any SIM or database work is done.
        if (body.isNullOrEmpty()) {
            LocalFailure.report(
                db, message.id, SmsResultCodes.NULL_PDU,
                SmsResultCodes.label(SmsResultCodes.NULL_PDU), "SMS vide non envoyé",
            )
            return false
        }
        val to = PhoneNumbers.normalize(message.to)
        if (to == null) {
            LocalFailure.report(
                db, message.id, SmsResultCodes.INVALID_ARGUMENTS,
                SmsResultCodes.label(SmsResultCodes.INVALID_ARGUMENTS),
                "Numéro de destinataire invalide",
            )
            return false
        }
        // Aucune SIM utilisable pour ce message : échec local immédiat.
        val sim = try {
            SimResolver.resolve(context, message.simSlot, message.subscriptionId)
        } catch (e: SimResolver.SimUnavailableException) {
            LocalFailure.report(
                db, message.id, SmsResultCodes.NO_SERVICE,
                SmsResultCodes.label(SmsResultCodes.NO_SERVICE),
                "SMS non envoyé : ${e.message}",
            )
            return false
        }
        // Radio coupée, réseau absent ou SIM inutilisable : l'envoi n'est
        // pas tenté et l'échec est rapporté tout de suite.
        val subId = sim.subscriptionId
        // A negative subscription id is passed as null so the default line's state is checked.
        val unavailable = TelephonyState.unavailableReason(context, if (subId < 0) null else subId)
        if (unavailable != null) {
            LocalFailure.report(
                db, message.id, SmsResultCodes.NO_SERVICE,
                SmsResultCodes.label(SmsResultCodes.NO_SERVICE),
                "SMS différé : $unavailable",
            )
            return false
        }

        // If splitting throws or yields nothing, the whole body is sent as a single part rather
        // than failing the message.
        val parts = runCatching { sim.manager.divideMessage(body) }.getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?: arrayListOf(body)
        val partCount = parts.size

        try {
            // Passage du message en cours d'envoi ; échoue si le message a
            // été retiré de la file entre-temps.
            if (!db.beginSending(
                    message.id,
                    partCount,
                    System.currentTimeMillis(),
                    SystemClock.elapsedRealtime(),
                    DeviceInfo.bootCount(context),
                )
            ) {
                Log.i(TAG, "Envoi de ${message.id} abandonné : message retiré de la file pendant la préparation")
                return false
            }

            val sentIntents = ArrayList<PendingIntent>(partCount)
            // Delivery intents are built only when a report was requested; a null list is passed
            // to the system, which then sends no delivery broadcasts.
            val deliveryIntents = if (message.deliveryReport) ArrayList<PendingIntent>(partCount) else null
            for (i in 0 until partCount) {
                sentIntents += resultIntent(
                    ACTION_SENT, "sent", SmsSentReceiver::class.java, message.id, i,
                )
                deliveryIntents?.let {
                    it += resultIntent(
                        ACTION_DELIVERED, "delivered", SmsDeliveryReceiver::class.java, message.id, i,
                    )
                }
            }

            GatewayStatus.log("out", "Envoi SMS à $to${if (partCount > 1) " ($partCount parties)" else ""}")
            // Appelé juste avant de confier le message au système.
            beforeSubmit()
            // A single part goes through the plain send call; the list variants are used only for
            // true multipart bodies.
            if (partCount == 1) {
                sim.manager.sendTextMessage(to, null, parts[0], sentIntents[0], deliveryIntents?.get(0))
            } else {
                sim.manager.sendMultipartTextMessage(to, null, parts, sentIntents, deliveryIntents)
            }
            return true
        } catch (e: Exception) {
            // SecurityException (autorisation SMS refusée) ou toute autre
            // exception synchrone : l'échec est rapporté localement.
            Log.e(TAG, "Envoi impossible pour ${message.id}", e)
            // Every synchronous exception maps to result code 1; only the message text tells a
            // refused permission apart from other errors.
            val code = 1
            val msg = if (e is SecurityException) "SMS non envoyé : autorisation SMS refusée" else {
                "SMS non envoyé : erreur du système"
            }
            LocalFailure.report(db, message.id, code, SmsResultCodes.label(code), msg)
            return false
        }
    }

    private fun resultIntent(
        action: String,
        kind: String,
        target: Class<*>,
        messageId: String,
        partIndex: Int,
    ): PendingIntent {
        // Une URI propre à chaque message et partie distingue les
        // PendingIntent entre elles.
        val intent = Intent(action)
            .setClass(context, target)
            .setPackage(context.packageName)
            .setData(Uri.parse("passerelle://$kind/$messageId/$partIndex"))
            .putExtra(EXTRA_MESSAGE_ID, messageId)
            .putExtra(EXTRA_PART_INDEX, partIndex)
        // A fresh request code per part keeps two parts or two messages from sharing one
        // PendingIntent even beyond the distinct data URI.
        return PendingIntent.getBroadcast(
            context,
            nextRequestCode(context),
            intent,
            resultFlags(),
        )
    }

    companion object {
        private const val TAG = "SmsSender"
        const val ACTION_SENT = "com.alvidex.gateway.SMS_SENT"
        const val ACTION_DELIVERED = "com.alvidex.gateway.SMS_DELIVERED"
        const val EXTRA_MESSAGE_ID = "message_id"
        const val EXTRA_PART_INDEX = "part_index"

        private const val RC_PREFS = "passerelle_request_codes"
        private const val RC_KEY = "next"
        private val rcLock = Any()

        // PendingIntent mutable, dont les extras sont mis à jour si elle existe déjà.
        fun resultFlags(): Int = PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        /**
         * Séquence persistante des requestCode de résultat : de 1 à
         * 1 000 000 000, puis retour à 1.
         */
        fun nextRequestCode(context: Context): Int = synchronized(rcLock) {
            val prefs = context.applicationContext
                .getSharedPreferences(RC_PREFS, Context.MODE_PRIVATE)
            val current = prefs.getInt(RC_KEY, 1)
            // Counts up by one and wraps to 1 once 1,000,000,000 is reached, so a stored
            // 1_000_000_000 is returned once and the next call returns 1; the default of 1 makes
            // the first call return 1 and store 2.
            val next = if (current < 1_000_000_000) current + 1 else 1
            // Écriture synchrone de la valeur suivante.
            prefs.edit().putInt(RC_KEY, next).commit()
            // The value handed out is the one read, not the one stored, so each call consumes
            // exactly one code.
            current
        }
    }
}
