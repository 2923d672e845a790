/*
 * Runnable that rewrites an edited event in the database, then restarts the alarm scheduler on the
 * UI thread. For one occurrence it deletes that row and inserts the rows built from the edited
 * event; with all set it replaces every row sharing the repeat_event_id with a fresh recurring
 * expansion.
 */
package com.telrinor

import android.util.Log
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import com.telrinor.sync.AlarmSchedulerService

class UpdateEventsTask (private val activity: MainActivity
                        , private val all: Boolean
                        , private val event: EventEntity): Runnable {

    override fun run() {
        val eventDAO = DBHelper.getInstance(activity)?.db?.eventDAO()
        if (!all) {
            eventDAO?.deleteSingleEvent(event)
            event.event_id = null // set null, so that this event will get an ID after inserted to the DB again
            val list = EventEntity.getEditedEventsFrom(event)
            eventDAO?.insertAll(list)
        } else {
            val repeatEventId = event.repeat_event_id
            // With all set but no repeat_event_id, nothing is changed, though alarms still
            // restart.
            if (repeatEventId != null) {
                eventDAO?.deleteAllRecurringEventsBy(repeatEventId)
                event.event_id = null // Room dao insertAll will generate new IDs
                val newList = EventEntity.getRecurringEventsFrom(event)
                eventDAO?.insertAll(newList)
            }
        }

        Log.d("threads", "events were updated")

        activity.runOnUiThread {
            Log.d("threads", "scheduling alarms on UI thread...")
            AlarmSchedulerService.startService(activity)
        }
    }
}
