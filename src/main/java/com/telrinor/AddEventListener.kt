package com.telrinor

import android.os.Build
import android.provider.Settings
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import com.telrinor.dialog.CreateEventDialog
import com.telrinor.dialog.SystemOverlayDialog
import com.telrinor.sync.AlarmSchedulerService

class AddEventListener(private val activity: MainActivity): CreateEventDialog.OnClickListener {

    /**
     * Recurring events are expanded and inserted off the main thread, because Room rejects
     * database access on the UI thread.
     */
    override fun onSubmit(event: EventEntity) {
        // From Q the alarm screen can come up from the background only with the overlay permission.
        if (event.isAlarmSet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(activity))
            SystemOverlayDialog().show(activity.supportFragmentManager, SystemOverlayDialog::class.java.name)
        val thread = Thread {
            // expand the repetitive event
            val list = EventEntity.getRecurringEventsFrom(event)

            // insert to DB
            val dbHelper = DBHelper.getInstance(activity)
            dbHelper?.db?.eventDAO()?.insertAll(list.toList())

             // Alarms are rescheduled only after the insert has finished, so the service sees the
             // new events.
             activity.runOnUiThread {
                 // schedule alarm request for these events
                 AlarmSchedulerService.startService(activity)
             }
        }
        thread.start()
    }

}
