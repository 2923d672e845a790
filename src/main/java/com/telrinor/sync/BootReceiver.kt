package com.telrinor.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * AlarmManager alarms do not survive a reboot: this sets the next event alarm and the widget's
 * midnight update again, and makes sure the periodic update work is queued.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return

        Log.d(TAG, "onReceive")

        // From O a service cannot be started from the background, so the work is queued directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StartSyncService.enqueueUpdateWorkRequest(context)
        } else context.startService(Intent(context, StartSyncService::class.java))

        // Both are AlarmManager alarms, so each must be set again after every boot.
        AlarmSchedulerService.startService(context)
        AlarmSchedulerService.startWidgetUpdateAlarm(context)
    }

    companion object {
        const val TAG = "BootReceiver"
    }
}
