/*
 * Reads device state from Android system services and global settings and packs it into the
 * gateway's data classes: identity, live telemetry, the SMS send limit, the boot count, the SIM
 * list and a combined snapshot. Each reader catches its own failures and returns null or an empty
 * list, so one unreadable source does not stop the others. identity, telemetry and snapshot call
 * the smaller readers in turn. DeviceInfo keeps no state of its own, so every call queries the
 * system again. The SIM readers first check the phone-state permission through PermissionsHelper.
 */
package com.alvidex.gateway.device

import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import com.alvidex.gateway.config.Branding
import com.alvidex.gateway.data.DeviceIdentity
import com.alvidex.gateway.data.InstallId
import com.alvidex.gateway.data.SimCard
import com.alvidex.gateway.data.SmsLimit
import com.alvidex.gateway.data.Telemetry
import com.alvidex.gateway.util.PermissionsHelper

object DeviceInfo {

    /** Schlüssel der Global-Settings für das SMS-Limit. */
    private const val SMS_MAX_COUNT_KEY = "sms_outgoing_check_max_count"
    private const val SMS_INTERVAL_KEY = "sms_outgoing_check_interval_ms"

    /** Lesbarer Gerätename: Hersteller + Modell, ohne Doppelung. */
    fun deviceName(): String {
        val maker = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercaseChar() }
        val model = Build.MODEL.orEmpty()
        // For maker "Samsung" and model "SM-G991B" this yields "Samsung SM-G991B", while "Google"
        // with "Google Pixel 7" keeps just the model, since the prefix test ignores case; trim
        // drops the trailing space when the model is empty.
        return if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model".trim()
    }

    /**
     * Gerätedaten: Name, Modell, Hersteller, Android-Version, App-Version, Token und Install-ID.
     */
    fun identity(context: Context, fcmToken: String?): DeviceIdentity {
        val maker = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercaseChar() }
        return DeviceIdentity(
            name = deviceName(),
            model = Build.MODEL.orEmpty(),
            manufacturer = maker,
            androidVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
            appVersion = Branding.appVersion,
            fcmToken = fcmToken,
            installId = InstallId.get(context),
        )
    }

    /** Live-Telemetrie für die Detailansicht. Unbekannte Werte ⇒ null. */
    fun telemetry(context: Context, fcmToken: String?): Telemetry {
        val bm = context.getSystemService(BatteryManager::class.java)
        // An unsupported property comes back outside 0..100 and is turned into null instead of a
        // bogus percentage.
        val battery = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }
        val charging = bm?.isCharging
        return Telemetry(
            batteryLevel = battery,
            batteryCharging = charging,
            networkType = networkType(context),
            signalStrength = signalStrength(context),
            // "ignorierend" ist der günstige Zustand — keine Freigabe ⇒ Optimierung wirksam.
            batteryOptimized = !PermissionsHelper.isIgnoringBatteryOptimizations(context),
            fcmConnected = !fcmToken.isNullOrBlank(),
            fcmToken = fcmToken,
            appVersion = Branding.appVersion,
            smsLimit = smsLimit(context),
        )
    }

    /**
     * SMS-Limit aus den Global-Settings. Nicht lesbare oder ungültige Werte ⇒ null.
     */
    fun smsLimit(context: Context): SmsLimit {
        val cr = context.contentResolver
        val maxCount = try {
            // A missing setting gives null from getString, and non-numeric text gives null from
            // toIntOrNull, so each part of SmsLimit can be null on its own; " 30 " becomes 30.
            Settings.Global.getString(cr, SMS_MAX_COUNT_KEY)?.trim()?.toIntOrNull()
        } catch (_: Exception) {
            null
        }
        val intervalMs = try {
            Settings.Global.getString(cr, SMS_INTERVAL_KEY)?.trim()?.toLongOrNull()
        } catch (_: Exception) {
            null
        }
        return SmsLimit(maxCount, intervalMs)
    }

    /**
     * Boot-Zähler des Geräts. null, falls nicht lesbar.
     */
    fun bootCount(context: Context): Int? = try {
        // getInt without a default throws SettingNotFoundException when the setting is absent,
        // which ends up as null here.
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
    } catch (_: Exception) {
        null
    }

    /** Generation des aktiven Datennetzes (2G/3G/4G/5G), null falls unbekannt. */
    @Suppress("DEPRECATION") // TelephonyManager.getDataNetworkType(): seit API 24 verfügbar
    private fun networkType(context: Context): String? {
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return null
        return try {
            // Reading the data network type can throw SecurityException without phone-state
            // permission, which is caught below. Known types outside this table are reported as
            // the generic "Mobile".
            when (tm.dataNetworkType) {
                TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_UMTS -> "3G"
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_EDGE -> "2G"
                TelephonyManager.NETWORK_TYPE_UNKNOWN -> null
                else -> "Mobile"
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Empfangsleistung in dBm (Mobilfunk) — seit API 29 über die Signalstärke-APIs lesbar. */
    private fun signalStrength(context: Context): Int? {
        // Below API 29 the method returns null without reading anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try {
            val tm = context.getSystemService(TelephonyManager::class.java) ?: return null
            // Only the first cell entry is used; dBm values outside -140..0, such as the
            // Integer.MAX_VALUE that marks an unavailable reading, become null.
            tm.signalStrength?.cellSignalStrengths?.firstOrNull()?.dbm?.takeIf { it in -140..0 }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Eingesetzte SIM-Karten (Slots 0 bis 3), sortiert nach Slot.
     * Ohne READ_PHONE_STATE, ohne aktive SIMs oder bei Fehlern kommt eine leere Liste zurück.
     */
    fun sims(context: Context): List<SimCard> {
        if (!PermissionsHelper.hasPhoneStatePermission(context)) return emptyList()
        return try {
            val sm = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
            // A null list from SubscriptionManager is treated the same as no active SIM.
            val subs = sm.activeSubscriptionInfoList ?: emptyList()
            @Suppress("DEPRECATION") // SubscriptionInfo.number ist ab API 33 veraltet
            val mapped = subs.map { info ->
                SimCard(
                    slot = info.simSlotIndex,
                    subscriptionId = info.subscriptionId,
                    carrierName = info.carrierName?.toString()?.takeIf { it.isNotBlank() },
                    phoneNumber = runCatching { info.number }.getOrNull()?.takeIf { it.isNotBlank() },
                    countryIso = info.countryIso?.uppercase()?.takeIf { it.length == 2 },
                )
            }
            // Filtering after mapping drops SIMs without a valid slot (index -1) or with a slot
            // above 3.
            mapped.filter { it.slot in 0..3 }.sortedBy { it.slot }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Sammelt Hersteller, Modell, Android-Version, Akkustand, Ladezustand und SIMs auf einmal.
     */
    fun snapshot(context: Context): DeviceSnapshot {
        val bm = context.getSystemService(BatteryManager::class.java)
        return DeviceSnapshot(
            manufacturer = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercaseChar() },
            model = Build.MODEL.orEmpty(),
            androidVersion = Build.VERSION.RELEASE ?: "",
            sdk = Build.VERSION.SDK_INT,
            batteryLevel = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                ?.takeIf { it in 0..100 },
            charging = bm?.isCharging ?: false,
            sims = readSims(context),
        )
    }

    /**
     * Liest die aktiven SIMs für [DeviceSnapshot.sims] (Slot, Anbieter, Anzeigename), sortiert nach Slot.
     *
     * - `null` ⇒ ohne READ_PHONE_STATE oder bei einer SecurityException.
     * - `emptyList()` ⇒ kein SubscriptionManager, keine aktive SIM oder sonstiger Laufzeitfehler.
     * - sonst die ausgelesenen SIMs.
     */
    private fun readSims(context: Context): List<SimSnapshot>? {
        if (!PermissionsHelper.hasPhoneStatePermission(context)) return null
        return try {
            // Unlike sims, this sorts before mapping, applies no slot filter, and uses empty
            // strings instead of null for a missing carrier or display name.
            val sm = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
            (sm.activeSubscriptionInfoList ?: emptyList())
                .sortedBy { it.simSlotIndex }
                .map { info ->
                    SimSnapshot(
                        slot = info.simSlotIndex,
                        carrier = info.carrierName?.toString().orEmpty(),
                        displayName = info.displayName?.toString().orEmpty(),
                    )
                }
        } catch (_: SecurityException) {
            // Kein Zugriff: SIMs nicht melden.
            null
        } catch (_: RuntimeException) {
            emptyList()
        }
    }
}
