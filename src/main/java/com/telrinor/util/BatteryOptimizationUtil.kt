package com.telrinor.util

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Helpers for asking the user to exempt the app from battery optimisation.
 */
object BatteryOptimizationUtil {
    /**
     * A dialog that opens the system's battery-optimisation settings, where this app can be
     * exempted so its alarms and syncs are not deferred. Null below Android 6, when the app is
     * already exempt, or when no settings screen answers; LaunchActivity then goes on at once.
     * The dialog only closes into the settings, so LaunchActivity goes on at the next resume.
     */
    fun getBatteryOptimizationDialog(context: Context): AlertDialog? {
        // isIgnoringBatteryOptimizations exists only from API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // With no PowerManager there is nothing to check, so no prompt is shown.
        if (pm == null || pm.isIgnoringBatteryOptimizations(context.packageName)) return null
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // Starting an intent that no activity resolves throws, so without a settings screen no
        // dialog is offered.
        if (intent.resolveActivity(context.packageManager) == null) return null
        return AlertDialog.Builder(context)
            .setMessage("For alarms to ring on time, please turn off battery optimisation for this app")
            .setCancelable(false)
            .setPositiveButton("Open Settings") { _, _ -> context.startActivity(intent) }
            .create()
    }
}
