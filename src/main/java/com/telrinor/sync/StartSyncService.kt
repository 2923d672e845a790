/*
 * On any intent, registers two periodic WorkManager jobs that run only with a connected network:
 * UpdateHolidaysWorker every 30 days and UpdateAdPrefsWorker every 7 days. Each job is unique work
 * under its own tag name.
 */
package com.telrinor.sync

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

class StartSyncService : IntentService("StartSyncService") {

    override fun onHandleIntent(intent: Intent?) {

        Log.d(TAG, "onHandleIntent")

        enqueueUpdateWorkRequest(this)
    }

    companion object {

        const val TAG = "StartSyncService"

        private const val WORKER_HOLIDAYS_TAG = "periodic_holidays_update"
        private const val WORKER_AD_PREFS_TAG = "periodic_ad_update"

        fun enqueueUpdateWorkRequest(context: Context) {

            Log.d("BootReceiver", "enqueueUpdateWorkRequest")

            val instance = WorkManager.getInstance(context)

            // Both requests share this constraint, so neither worker runs while the device is
            // offline.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val updatePeriodically = PeriodicWorkRequest.Builder(UpdateHolidaysWorker::class.java, 30, TimeUnit.DAYS)
                .setConstraints(constraints)
                .addTag(WORKER_HOLIDAYS_TAG)
                .build()

            // With KEEP, an existing schedule under this name is left untouched. Repeated calls do
            // not restart the 30-day period or add duplicates.
            instance.enqueueUniquePeriodicWork(WORKER_HOLIDAYS_TAG, ExistingPeriodicWorkPolicy.KEEP, updatePeriodically)

            val updateAdPrefs = PeriodicWorkRequest.Builder(UpdateAdPrefsWorker::class.java, 7, TimeUnit.DAYS)
                .setConstraints(constraints)
                .addTag(WORKER_AD_PREFS_TAG)
                .build()

            // The same KEEP rule applies to the 7-day job, under its own unique name.
            instance.enqueueUniquePeriodicWork(WORKER_AD_PREFS_TAG, ExistingPeriodicWorkPolicy.KEEP, updateAdPrefs)

        }
    }
}
