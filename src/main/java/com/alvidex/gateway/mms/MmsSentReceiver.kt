package com.alvidex.gateway.mms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alvidex.gateway.engine.GatewayIo
import com.alvidex.gateway.engine.GatewayStatus

/**
 * Reçoit l'accusé de résultat du PendingIntent SENT passé à
 * SmsManager.sendMultimediaMessage et le transmet à MmsSender.
 */
class MmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored, so this receiver only handles the SENT result of MMS sending.
        if (intent.action != "com.alvidex.gateway.MMS_SENT") return
        // The result code is read here, on the broadcast's own thread, before the asynchronous
        // work starts.
        val resultCode = resultCode
        // Application context, used by the background work below.
        val app = context.applicationContext
        GatewayIo.runAsync(this) {
            // Status is initialised inside the background block, so it is ready before
            // onSendResult runs.
            GatewayStatus.init(app)
            MmsSender.onSendResult(app, intent, resultCode)
        }
    }
}
