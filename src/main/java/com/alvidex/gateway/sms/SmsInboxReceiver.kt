package com.alvidex.gateway.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import android.telephony.SubscriptionManager
import android.util.Log
import com.alvidex.gateway.data.GatewayDatabase
import com.alvidex.gateway.data.InboundSms
import com.alvidex.gateway.engine.GatewayGuard
import com.alvidex.gateway.engine.GatewayIo
import com.alvidex.gateway.engine.GatewayService
import com.alvidex.gateway.engine.GatewayStatus

/**
 * Écoute les SMS entrants et les met en file pour le service de passerelle.
 * Ce récepteur ne fait que stocker le message puis déclencher le service
 * de passerelle qui s'en charge.
 *
 * Multi-SIM : le récepteur remonte le slot (0-basé) de réception. On lit
 * d'abord l'identifiant de souscription en extra, résolu en slot via
 * [SubscriptionManager] ; à défaut on essaie des clés slot communes.
 */
class SmsInboxReceiver : BroadcastReceiver() {

    /**
     * Only SMS_RECEIVED_ACTION is handled; any other action is ignored so a misrouted broadcast
     * never enqueues anything.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // The application context is kept because the work runs after onReceive returns, outside
        // the receiver's short-lived context.
        val appContext = context.applicationContext
        GatewayIo.runAsync(this) {
            GatewayStatus.init(appContext)
            handle(appContext, intent)
        }
    }

    private fun handle(context: Context, intent: Intent) {
        // When the guard refuses, the message is dropped here, not stored for later.
        if (!GatewayGuard.canRun(context)) return
        val messages = try {
            // A parse failure or a null result becomes an empty list, so one unreadable PDU ends
            // the call without throwing.
            Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull() ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "SMS illisible", e)
            emptyList()
        }
        if (messages.isEmpty()) return

        // The slot is read once per broadcast and shared by every sender group in it.
        val simSlot = simSlotFromIntent(context, intent)

        val db = GatewayDatabase.get(context)
        // Les parties d'un SMS long partagent le numéro d'expéditeur : on les regroupe.
        val groups = messages.groupBy { sms ->
            (sms.displayOriginatingAddress ?: sms.originatingAddress)?.takeIf { it.isNotBlank() } ?: "inconnu"
        }
        for ((sender, parts) in groups) {
            // Parts are joined in broadcast order with no separator; null bodies count as empty.
            val body = parts.joinToString("") { it.displayMessageBody ?: it.messageBody ?: "" }
            // A sender whose joined text is empty is skipped, neither stored nor counted.
            if (body.isEmpty()) continue
            // A zero or negative PDU timestamp falls back to the device clock.
            val timestamp = parts.first().timestampMillis.takeIf { it > 0 } ?: System.currentTimeMillis()
            db.enqueueInbound(InboundSms(from = sender, body = body, receivedAt = timestamp, slot = simSlot))
            GatewayStatus.incrementInbound()
            // The slot is 0-based, so slot 0 is logged as "SIM 1".
            GatewayStatus.log("in", "SMS reçu de $sender${simSlot?.let { " (SIM ${it + 1})" } ?: ""}")
        }
        // Sync is requested even when every group was skipped, as long as some message was parsed.
        GatewayService.requestSync(context)
        if (!GatewayService.isRunning()) GatewayService.start(context)
    }

    /**
     * 0-basé, ou null si inconnu.
     */
    private fun simSlotFromIntent(context: Context, intent: Intent): Int? {
        val extras = intent.extras ?: return null
        // The subscription index extra is tried before the "subscription" key; a missing key gives
        // INVALID_SUBSCRIPTION_ID.
        val subId = if (extras.containsKey("android.telephony.extra.SUBSCRIPTION_INDEX")) {
            extras.getInt("android.telephony.extra.SUBSCRIPTION_INDEX", SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        } else if (extras.containsKey("subscription")) {
            extras.getInt("subscription", SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        } else {
            SubscriptionManager.INVALID_SUBSCRIPTION_ID
        }
        if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // getSlotIndex is only called on Q and later; a negative result falls through
                    // to the active-subscription lookup.
                    val fromIntent = SubscriptionManager.getSlotIndex(subId)
                    if (fromIntent >= 0) return fromIntent
                }
                val sm = context.getSystemService(SubscriptionManager::class.java)
                val info = sm?.getActiveSubscriptionInfo(subId)
                if (info != null && info.simSlotIndex >= 0) return info.simSlotIndex
            } catch (e: Exception) {
                Log.w(TAG, "Résolution du slot SIM impossible", e)
            }
        }
        // Certains OEM exposent l'index du slot directement en extra (ex. 0/1).
        for (key in listOf("android.telephony.extra.SLOT_INDEX", "slot", "simSlot", "slot_id", "phone")) {
            // Keys are tried in list order and the first non-negative value wins; a negative value
            // moves on to the next key.
            if (extras.containsKey(key)) {
                val v = extras.getInt(key, -1)
                if (v >= 0) return v
            }
        }
        return null
    }

    private companion object {
        const val TAG = "SmsInbox"
    }
}
