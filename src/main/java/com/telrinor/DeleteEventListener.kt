/*
 * Deletes the event at the activity's edit position on a worker thread, either that single row or
 * every row sharing its repeat_event_id, then restarts the alarm scheduler on the UI thread so
 * alarms match what the database now holds.
 */
package com.telrinor

import com.telrinor.database.DBHelper
import com.telrinor.dialog.DeleteEventDialog
import com.telrinor.sync.AlarmSchedulerService

class DeleteEventListener(private val activity: MainActivity): DeleteEventDialog.OnClickListener {

    override fun onSubmit(deleteAll: Boolean) {
        val thread = Thread {
            val adapter = activity.mAdapter
            if (adapter != null && activity.mEditEventPosition > -1) {
                val event = activity.mAdapter?.getEvent(activity.mEditEventPosition)
                if (event != null) {
                    if (deleteAll) {
                        val repeatEventId = event.repeat_event_id
                        if (repeatEventId != null) { // is repeatEvent?
                            DBHelper.getInstance(activity)
                                ?.db?.eventDAO()
                                ?.deleteAllRecurringEventsBy(repeatEventId = repeatEventId)
                        }
                    } else {
                        DBHelper.getInstance(activity)?.db?.eventDAO()?.deleteSingleEvent(event)
                    }
                }
            }
            // Runs even when nothing was deleted, for example with no adapter or a position of -1.
            activity.runOnUiThread {
                AlarmSchedulerService.startService(activity)
            }
        }
        thread.start()
    }

}
