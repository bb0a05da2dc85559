package com.alvidex.gateway.mms

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.telephony.CarrierConfigManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.core.content.FileProvider
import com.alvidex.gateway.data.GatewayDatabase
import com.alvidex.gateway.data.MediaRef
import com.alvidex.gateway.data.OutboundMessage
import com.alvidex.gateway.data.PendingCallback
import com.alvidex.gateway.data.Session
import com.alvidex.gateway.device.DeviceInfo
import com.alvidex.gateway.engine.GatewayService
import com.alvidex.gateway.engine.GatewayStatus
import com.alvidex.gateway.engine.LocalFailure
import com.alvidex.gateway.net.ApiClient
import com.alvidex.gateway.net.ApiException
import com.alvidex.gateway.net.Protocol
import com.alvidex.gateway.sms.PhoneNumbers
import com.alvidex.gateway.sms.SimResolver
import com.alvidex.gateway.sms.SmsSender
import com.alvidex.gateway.sms.TelephonyState
import java.io.File
import java.io.IOException

/**
 * Envoi des MMS en émission.
 *
 * Préparation synchrone (SIM, pièces jointes, PDU), puis `beginSending`
 * (abandon si le message a été retiré de la file), puis
 * `sendMultimediaMessage` ; le résultat remonte via [MmsSentReceiver] →
 * [onSendResult] → la table `callbacks` (phase `sent` ou `failed`).
 *
 * Le PDU est écrit dans `cacheDir/mms/` et exposé en `content://` par le
 * [FileProvider] de l'application ; une permission temporaire de lecture est
 * accordée aux rôles MMS connus du système avant l'appel. Le fichier est
 * supprimé et les permissions révoquées dès réception du résultat, et les PDU
 * périmés sont nettoyés à chaque envoi.
 */
class MmsSender(private val context: Context) {

    private val db = GatewayDatabase.get(context)

    fun send(message: OutboundMessage, beforeSubmit: () -> Unit): Boolean {
        val prepared = try {
            prepare(message)
        } catch (e: PrepareException) {
            LocalFailure.report(db, message.id, e.code, MmsResultCodes.label(e.code), "MMS non envoyé : ${e.journal}")
            return false
        }
        val (resolved, pduBytes) = prepared

        // Orphan files are swept before each write; a PDU whose result never came stays in the
        // cache for at most about one hour past the next send.
        cleanupStaleFiles()
        val cacheDir = File(context.cacheDir, "mms")
        val pduFile = File(cacheDir, safeFileName(message.id) + ".pdu")
        val pduUri = try {
            // IOException sends the error into the same path as a failed write, with the same
            // report and code 1.
            if (!cacheDir.isDirectory && !cacheDir.mkdirs()) throw IOException("cache")
            pduFile.writeBytes(pduBytes)
            FileProvider.getUriForFile(context, "${context.packageName}.mmsfiles", pduFile)
        } catch (e: Exception) {
            pduFile.delete()
            Log.e(TAG, "Écriture du PDU impossible", e)
            LocalFailure.report(
                db, message.id, MmsResultCodes.UNSPECIFIED,
                MmsResultCodes.label(MmsResultCodes.UNSPECIFIED),
                "MMS non envoyé : stockage temporaire indisponible",
            )
            return false
        }

        // Permission de lecture donnée à chaque rôle MMS connu pour la durée
        // de l'envoi ; révoquée à la réception du résultat.
        for (reader in MMS_READER_PACKAGES) {
            // A package absent on this device makes the grant throw; the error is ignored so the
            // other roles still get their grant.
            runCatching {
                context.grantUriPermission(
                    reader, pduUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
        }

        val sentIntent = Intent(ACTION_MMS_SENT)
            .setClass(context, MmsSentReceiver::class.java)
            .setPackage(context.packageName)
            .setData(Uri.parse("passerelle://mms/${message.id}"))
            .putExtra("message_id", message.id)
            .putExtra(EXTRA_PDU_PATH, pduFile.absolutePath)
            .putExtra(EXTRA_PDU_URI, pduUri.toString())
        // Each send takes a new request code; with a shared code, PendingIntents whose data
        // matched could be reused or overwritten.
        val pendingIntent = PendingIntent.getBroadcast(
            context, SmsSender.nextRequestCode(context), sentIntent,
            SmsSender.resultFlags(),
        )

        return try {
            // The send is claimed only after the slow preparation. If the message left the queue
            // in the meantime, nothing is sent and the PendingIntent and the file are released
            // here, because no result will ever arrive to do it.
            val claimed = db.beginSending(
                message.id, 1, System.currentTimeMillis(),
                SystemClock.elapsedRealtime(), DeviceInfo.bootCount(context),
            )
            if (!claimed) {
                Log.i(TAG, "Envoi de ${message.id} abandonné : message retiré de la file " +
                    "pendant la préparation")
                runCatching { pendingIntent.cancel() }
                releaseFile(context, pduFile.absolutePath, pduUri.toString())
                return false
            }
            GatewayStatus.log("out", "Envoi MMS (${pduBytes.size / 1024} Ko)")
            // This runs only once the claim is held and just before the system call, so the
            // caller's side effect matches a real submission.
            beforeSubmit()
            resolved.manager.sendMultimediaMessage(context, pduUri, null, null, pendingIntent)
            true
        } catch (e: Exception) {
            // Rien n'est parti : le PendingIntent, le fichier et les permissions sont rendus.
            runCatching { pendingIntent.cancel() }
            releaseFile(context, pduFile.absolutePath, pduUri.toString())
            Log.e(TAG, "sendMultimediaMessage a échoué", e)
            LocalFailure.report(
                db, message.id, MmsResultCodes.UNSPECIFIED,
                MmsResultCodes.label(MmsResultCodes.UNSPECIFIED),
                "MMS non envoyé : erreur du système",
            )
            false
        }
    }

    /** Échec de préparation, avec son code de raison et son journal. */
    private class PrepareException(val code: Int, val journal: String) : Exception(journal)

    /** Une pièce jointe téléchargée et prête à l'encodage. */
    private class Downloaded(val name: String, val mime: String, val data: ByteArray)

    /** Valide les paramètres, résout la SIM, télécharge les pièces et bâtit le PDU. */
    private fun prepare(message: OutboundMessage): Pair<SimResolver.ResolvedSim, ByteArray> {
        val refs = Protocol.parseMedia(message.mediaJson)
            ?: throw PrepareException(MmsResultCodes.MEDIA_INVALID, "pièce jointe illisible")
        val to = PhoneNumbers.normalize(message.to)
            ?: throw PrepareException(MmsResultCodes.MEDIA_INVALID, "numéro de destinataire invalide")
        /**
         * With no attachment and no text there is nothing to send.
         */
        if (refs.isEmpty() && message.body.isNullOrEmpty()) {
            throw PrepareException(MmsResultCodes.MEDIA_INVALID, "MMS vide")
        }
        val resolved = try {
            SimResolver.resolve(context, message.simSlot, message.subscriptionId)
        } catch (e: SimResolver.SimUnavailableException) {
            throw PrepareException(
                MmsResultCodes.INACTIVE_SUBSCRIPTION, e.message ?: "SIM indisponible")
        }
        /**
         * A subscriptionId below 0 is passed on as null.
         */
        TelephonyState.unavailableReason(
            context, resolved.subscriptionId.takeIf { it >= 0 })?.let {
            throw PrepareException(MmsResultCodes.NO_DATA_NETWORK, it)
        }

        val maxSize = maxMessageSize(resolved)
        val api = ApiClient(Session.get(context).credentials)
        val attachments = refs.map { ref -> download(api, ref) }
        return resolved to buildPdu(message, to, attachments, maxSize)
    }

    /** Télécharge une pièce jointe depuis l'API (raison fine de l'accusé d'échec). */
    private fun download(api: ApiClient, ref: MediaRef): Downloaded {
        val downloaded = try {
            api.downloadMedia(ref.id, MAX_DOWNLOAD_BYTES)
        } catch (e: ApiException) {
            throw when {
                // Non autorisé : l'exception remonte telle quelle à l'appelant.
                e.isUnauthorized -> e
                e.code == "media_too_large" -> PrepareException(
                    MmsResultCodes.TOO_LARGE, "pièce jointe trop volumineuse")
                e.httpStatus == 404 || e.httpStatus == 403 -> PrepareException(
                    MmsResultCodes.MEDIA_INVALID, "pièce jointe introuvable sur le serveur")
                else -> PrepareException(
                    MmsResultCodes.MEDIA_DOWNLOAD_FAILED, "téléchargement de la pièce jointe impossible")
            }
        }
        // An empty body counts as invalid (MEDIA_INVALID), not as a download error.
        if (downloaded.data.isEmpty()) {
            throw PrepareException(
                MmsResultCodes.MEDIA_INVALID, "pièce jointe vide")
        }
        // A declared type that is blank or generic gives way to the server's Content-Type.
        val mime = ref.mime.takeIf { it.isNotBlank() && it != "application/octet-stream" }
            ?: downloaded.contentType ?: "application/octet-stream"
        return Downloaded(ref.name, MmsPduEncoder.normalizeMime(mime), downloaded.data)
    }

    /**
     * Assemble le PDU dans le budget de taille de l'opérateur. Les pièces
     * conservent l'ordre d'envoi ; les images décodables sont réduites si
     * nécessaire pour tenir dans le budget restant. Si les pièces non
     * réductibles dépassent déjà le plafond, l'envoi échoue (trop volumineux).
     */
    private fun buildPdu(
        message: OutboundMessage,
        to: String,
        attachments: List<Downloaded>,
        maxSize: Int,
    ): ByteArray {
        // The transaction id keeps only ASCII letters and digits, at most 30 of them; an id with
        // none falls back to the current time in hexadecimal.
        val transactionId = "T" + message.id.filter { it.isLetterOrDigit() && it.code < 128 }
            .take(30).ifEmpty { System.currentTimeMillis().toString(16) }
        val decodable = attachments.map { it.mime.startsWith("image/") &&
            MmsImageCompressor.isDecodable(it.data) }
        val bodyBytes = (message.body?.toByteArray(Charsets.UTF_8)?.size ?: 0)

        // Taille fixe : le corps et les pièces non réductibles.
        val staticTotal = bodyBytes + attachments.map { it.data.size }
            .filterIndexed { i, _ -> !decodable[i] }.sum()
        // Surcoût d'en-têtes estimé : une base plus une marge par partie.
        val headerEstimate = BASE_OVERHEAD + (attachments.size + 2) * PER_PART_OVERHEAD
        // If the fixed parts alone go over the cap, no amount of compression can help, so the send
        // fails before any encoding.
        if (headerEstimate + staticTotal > maxSize) {
            throw PrepareException(MmsResultCodes.TOO_LARGE,
                "trop volumineux pour l’opérateur (${maxSize / 1024} Ko max)")
        }

        // Itération : on réduit les images jusqu'à ce que le PDU réel tienne.
        var pduBudgetFactor = 1.0
        repeat(4) {
            // Budget des images, réduit à chaque tour.
            val imageBudget = ((maxSize - headerEstimate - staticTotal) * pduBudgetFactor).toInt()
            val parts = fitImages(attachments, decodable, imageBudget)
            val pduParts = MmsPduEncoder.buildParts(message.body, parts)
            val pdu = try {
                MmsPduEncoder.encodeSendRequest(transactionId, listOf(to), null, pduParts)
            } catch (e: IllegalArgumentException) {
                throw PrepareException(MmsResultCodes.MEDIA_INVALID, "MMS invalide")
            }
            if (pdu.size <= maxSize) return pdu
            // Trop gros : budget des images réduit d'un quart au prochain tour.
            pduBudgetFactor *= 0.75
        }
        throw PrepareException(MmsResultCodes.TOO_LARGE,
            "trop volumineux même après compression (${maxSize / 1024} Ko max)")
    }

    /**
     * Répartit le budget entre les pièces : les non-réductibles passent telles
     * quelles, les images (de la plus petite à la plus grosse) reçoivent chacune
     * une part égale du budget restant — les petites passent entières, leur
     * excédent est reversé sur les suivantes — et sont réduites en JPEG si elles
     * dépassent. L'ordre d'envoi est conservé.
     */
    private fun fitImages(
        attachments: List<Downloaded>,
        decodable: List<Boolean>,
        budget: Int,
    ): List<MmsAttachment> {
        var remaining = budget
        val out = arrayOfNulls<MmsAttachment>(attachments.size)
        // Pièces non réductibles : intactes.
        for ((i, a) in attachments.withIndex()) {
            if (!decodable[i]) out[i] = MmsAttachment(a.name, a.mime, a.data)
        }
        // The sort changes only the order in which the budget is shared out; out is indexed so the
        // original order is kept.
        val imageIndexes = attachments.indices.filter { decodable[it] }.sortedBy { attachments[it].data.size }
        for ((k, idx) in imageIndexes.withIndex()) {
            val a = attachments[idx]
            // Each image gets an equal share of what is still left; smaller images are handled
            // first, so whatever they leave unused flows on to the larger ones. Example: a 90
            // 000-byte budget with images of 10 000, 50 000 and 80 000 bytes gives slots of 30 000
            // (kept whole), then 40 000, then whatever the second image left.
            val slot = remaining / (imageIndexes.size - k)
            // An image is kept as is only if it fits its slot and its type is in the core set; any
            // other image is re-encoded as JPEG even when it is already small enough.
            val attachment = if (a.data.size <= slot && a.mime in MMS_CORE_IMAGE_TYPES) {
                MmsAttachment(a.name, a.mime, a.data)
            } else {
                // A negative or zero slot goes straight to the compressor; a null result aborts
                // the whole send with code TOO_LARGE.
                val compressed = MmsImageCompressor.compressToFit(a.data, slot)
                    ?: throw PrepareException(MmsResultCodes.TOO_LARGE,
                        "image impossible à réduire sous ${slot.coerceAtLeast(0) / 1024} Ko")
                MmsAttachment(jpegName(a.name), "image/jpeg", compressed)
            }
            remaining -= attachment.data.size
            out[idx] = attachment
        }
        // Every index is filled: non-decodable parts in the first loop, images in the second.
        return out.indices.map { out[it]!! }
    }

    private fun jpegName(name: String): String {
        val dot = name.lastIndexOf('.')
        // A dot in first position counts as part of the name, so ".x" becomes ".x.jpg".
        val base = if (dot > 0) name.substring(0, dot) else name
        return "$base.jpg"
    }

    /**
     * Plafond de taille du message pour cette SIM : `CarrierConfigManager`
     * d'abord, puis la clé brute du `SmsManager` ; défaut de 300 Kio.
     * Borné par un plancher de 30 Kio.
     */
    private fun maxMessageSize(resolved: SimResolver.ResolvedSim): Int {
        val fromCarrierConfig = try {
            val cc = context.getSystemService(CarrierConfigManager::class.java)
            // An invalid subId falls back to the default subscription.
            val subId = resolved.subscriptionId.takeIf { it != SubscriptionManager.INVALID_SUBSCRIPTION_ID }
                ?: SubscriptionManager.getDefaultSubscriptionId()
            // From API 34 only the needed key is asked for; older versions read the whole bundle.
            val bundle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                cc?.getConfigForSubId(subId, CarrierConfigManager.KEY_MMS_MAX_MESSAGE_SIZE_INT)
            else @Suppress("DEPRECATION") cc?.getConfigForSubId(subId)
            bundle?.getInt(CarrierConfigManager.KEY_MMS_MAX_MESSAGE_SIZE_INT, 0) ?: 0
        } catch (e: Exception) {
            Log.d(TAG, "CarrierConfigManager indisponible", e)
            0
        }
        // The order is CarrierConfigManager, then the SmsManager configuration, then 300 KiB. Any
        // value of zero or less counts as absent.
        val effective = fromCarrierConfig.takeIf { it > 0 }
            ?: runCatching {
                resolved.manager.carrierConfigValues
                    .getInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, 0)
            }.getOrDefault(0)
                .takeIf { it > 0 } ?: DEFAULT_MAX_SIZE
        // Example: an operator value of 20 000 bytes is raised to 30 720.
        return effective.coerceAtLeast(MIN_MAX_SIZE)
    }

    /** Supprime les PDU périmés du cache MMS (fichiers orphelins). */
    private fun cleanupStaleFiles() {
        try {
            val cutoff = System.currentTimeMillis() - STALE_PDU_MS
            File(context.cacheDir, "mms").listFiles()?.forEach { file ->
                if (file.isFile && file.name.endsWith(".pdu") && file.lastModified() < cutoff) {
                    file.delete()
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Nettoyage du cache MMS impossible", e)
        }
    }

    /** Nom de fichier sûr dérivé de l'id de message (pas de chemin relatif). */
    private fun safeFileName(id: String): String =
        id.map { c -> if (c.isLetterOrDigit() && c.code < 128 || c == '-' || c == '_') c else '_' }
            .joinToString("").take(64).ifEmpty { System.currentTimeMillis().toString() }

    companion object {
        const val ACTION_MMS_SENT = "com.alvidex.gateway.MMS_SENT"
        /** Chemin absolu du PDU dans le cache (nettoyage à la réception). */
        const val EXTRA_PDU_PATH = "pdu_path"
        /** `content://` accordé aux rôles MMS, à révoquer avec le fichier. */
        const val EXTRA_PDU_URI = "pdu_uri"

        private const val TAG = "MmsSender"

        /** Clé portant le code HTTP de la transaction dans le résultat. */
        private const val EXTRA_MMS_HTTP_STATUS = "android.telephony.extra.MMS_HTTP_STATUS"

        /** Rôles MMS système susceptibles de lire le PDU (selon l'appareil). */
        private val MMS_READER_PACKAGES = arrayOf(
            "com.android.phone", "com.android.mms.service")

        /** Marges d'en-têtes estimées du PDU. */
        private const val BASE_OVERHEAD = 2048
        private const val PER_PART_OVERHEAD = 256

        /** Plafond de téléchargement d'une pièce jointe. */
        private const val MAX_DOWNLOAD_BYTES = 15L * 1024 * 1024

        /** Plafond par défaut (aucune valeur opérateur) et plancher de taille. */
        private const val DEFAULT_MAX_SIZE = 300 * 1024
        private const val MIN_MAX_SIZE = 30 * 1024

        /** Âge au-delà duquel un PDU en cache est considéré orphelin. */
        private const val STALE_PDU_MS = 60 * 60 * 1000L

        /**
         * Types image envoyés tels quels s'ils tiennent dans le budget ; les
         * autres images sont réencodées en JPEG.
         */
        private val MMS_CORE_IMAGE_TYPES = setOf("image/jpeg", "image/png", "image/gif")

        /**
         * Résultat d'un envoi MMS : complète le journal des parties (phase
         * `sent` ou `failed` selon le résultat), met à jour les compteurs et
         * libère le PDU temporaire ainsi que les droits accordés.
         */
        fun onSendResult(context: Context, intent: Intent, resultCode: Int) {
            // The file and the grants are released first, even when message_id is missing and the
            // method returns early.
            releaseFile(
                context,
                intent.getStringExtra(EXTRA_PDU_PATH),
                intent.getStringExtra(EXTRA_PDU_URI),
            )
            val messageId = intent.getStringExtra("message_id") ?: return
            val db = GatewayDatabase.get(context)
            // RESULT_OK with a SendConf that cannot be read, or has no status, counts as sent.
            val failureReason = if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK ne dit pas si l'opérateur a accepté : « SendConf »
                // porte le vrai verdict d'acceptation MMSC.
                val conf = runCatching {
                    MmsSendConf.parse(
                        intent.getByteArrayExtra(SmsManager.EXTRA_MMS_DATA))
                }.getOrNull()
                conf?.responseStatus?.takeIf { it != MmsSendConf.RESPONSE_STATUS_OK }
                    ?.let(MmsResultCodes::forMmscStatus)
            } else {
                Log.w(TAG, "MMS $messageId en échec : code $resultCode, " +
                    "HTTP ${intent.getIntExtra(EXTRA_MMS_HTTP_STATUS, 0)}")
                // A system failure carries the resultCode itself as the failure reason.
                resultCode
            }
            val phase = if (failureReason == null) "sent" else "failed"
            db.enqueueCallback(PendingCallback(
                0L, messageId, 0, phase,
                failureReason,
                failureReason?.let { MmsResultCodes.label(it) },
            ))
            // Le message n'est terminé qu'une fois chaque partie enregistrée.
            val sent = db.recordPart(messageId, failureReason != null)
            if (sent.complete) {
                if (failureReason == null) {
                    GatewayStatus.incrementSent()
                    GatewayStatus.log("out", "MMS envoyé")
                } else {
                    GatewayStatus.incrementFailed()
                    GatewayStatus.error("Échec d’envoi MMS : ${MmsResultCodes.describe(failureReason)}")
                }
            }
            GatewayService.requestSync(context)
        }

        private fun releaseFile(context: Context, path: String?, uriString: String?) {
            uriString?.let {
                runCatching {
                    context.revokeUriPermission(
                        Uri.parse(it), Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
            if (path != null) {
                try {
                    // Ne supprimer que les vrais PDU temporaires de l'app.
                    val file = File(path)
                    val cacheDir = File(context.cacheDir, "mms")
                    // Only a .pdu file directly inside cacheDir/mms is deleted; a path taken from
                    // the Intent cannot remove anything else.
                    if (file.parentFile?.canonicalPath == cacheDir.canonicalPath &&
                        file.name.endsWith(".pdu")) {
                        file.delete()
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Suppression du PDU impossible", e)
                }
            }
        }
    }
}
