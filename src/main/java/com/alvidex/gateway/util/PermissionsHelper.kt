package com.alvidex.gateway.util

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Les quatre autorisations de la passerelle (SMS, téléphone, notifications, batterie) et les
 * écrans de réglages qui les accordent.
 */
object PermissionsHelper {

    private const val TAG = "Permissions"

    /** Groupe SMS : envoi et réception (les MMS passent par la même autorisation). */
    val SMS_PERMISSIONS = arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)

    /** Écrans « démarrage automatique » connus, par constructeur. */
    private val AUTOSTART_SCREENS = mapOf(
        "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "oppo" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        "vivo" to ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    )

    /** Constructeurs qui arrêtent les apps en arrière-plan, avec leur nom affiché. */
    private val AGGRESSIVE_OEMS = mapOf(
        "xiaomi" to "Xiaomi", "huawei" to "Huawei", "oppo" to "Oppo", "vivo" to "Vivo", "samsung" to "Samsung",
    )

    /**
     * Both SMS permissions must be granted; one of the two is not enough.
     */
    fun hasSmsPermissions(context: Context): Boolean = SMS_PERMISSIONS.all { granted(context, it) }

    fun hasPhoneStatePermission(context: Context): Boolean =
        granted(context, Manifest.permission.READ_PHONE_STATE)

    /** Avant Android 13, les notifications ne demandent aucune autorisation. */
    fun hasNotificationPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            granted(context, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * A missing PowerManager counts as not exempt.
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true

    /** Les quatre autorisations sont nécessaires à la passerelle. */
    fun canRunGateway(context: Context): Boolean =
        hasSmsPermissions(context) &&
            hasPhoneStatePermission(context) &&
            hasNotificationPermission(context) &&
            isIgnoringBatteryOptimizations(context)

    fun openAppDetails(context: Context) {
        open(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)))
    }

    /** Demande d'exclusion de l'optimisation batterie, à défaut la liste des exclusions. */
    fun openBatteryOptimizationSettings(context: Context) {
        // Falls back to the general exemption list when the direct request screen is missing or
        // refused.
        if (!open(context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context)))) {
            open(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
    }

    fun openNotificationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        // Some devices have no per-app notification screen, so the app's details page is used
        // instead.
        if (!open(context, intent)) openAppDetails(context)
    }

    /** Écran du constructeur s'il est connu, sinon la fiche de l'application. */
    fun openAutostartSettings(context: Context) {
        // Build.MANUFACTURER is lowercased because the map keys are lowercase, and orEmpty() turns
        // a null into a key that matches nothing.
        val screen = AUTOSTART_SCREENS[Build.MANUFACTURER.orEmpty().lowercase()]
        // Also falls back when the known screen exists in the map but the device cannot open it.
        if (screen == null || !open(context, Intent().setComponent(screen))) openAppDetails(context)
    }

    /** Nom du constructeur s'il fait partie de ceux qui arrêtent les apps en arrière-plan. */
    fun aggressiveOemName(): String? = AGGRESSIVE_OEMS[Build.MANUFACTURER.orEmpty().lowercase()]

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun packageUri(context: Context): Uri = Uri.fromParts("package", context.packageName, null)

    /** @return false si aucun écran ne répond à [intent]. */
    private fun open(context: Context, intent: Intent): Boolean = try {
        // NEW_TASK lets a non-Activity context, such as the application, start the screen.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        // Explicit intents, like the autostart screens, have no action, so the component is logged
        // instead.
        Log.w(TAG, "Écran de réglages introuvable : ${intent.action ?: intent.component}")
        false
    } catch (e: SecurityException) {
        Log.w(TAG, "Écran de réglages refusé : ${intent.action ?: intent.component}")
        false
    }
}
