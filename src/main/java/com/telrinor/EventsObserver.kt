package com.telrinor

import androidx.lifecycle.Observer
import com.telrinor.calendar.CustomizedDayBinder
import com.telrinor.database.EventEntity
import org.threeten.bp.YearMonth

class EventsObserver(private val activity: MainActivity, private val month: YearMonth)
    : Observer<List<EventEntity>> {

    /**
     * The map is built on a worker thread, while the shared map and the calendar view are touched
     * only on the UI thread.
     */
    override fun onChanged(events: List<EventEntity>?) {
        val thread = Thread {
            val map = if (events != null) activity.buildMap(events) else null
            activity.runOnUiThread {
                if (map != null) {
                    activity.mDataMap = map
                } else {
                    activity.mDataMap?.clear()
                }
                (activity.mCalendarView?.dayBinder as CustomizedDayBinder).setDataMap(activity.mDataMap)
                activity.mCalendarView?.notifyMonthChanged(month)
                activity.selectDate(activity.mSelectedDate)
            }
        }
        thread.start()
    }
}
