package com.telrinor

import androidx.lifecycle.Observer
import com.telrinor.calendar.CustomizedDayBinder
import com.telrinor.database.EventEntity
import org.threeten.bp.YearMonth

class EventsObserver(private val activity: MainActivity, private val month: YearMonth)
    : Observer<List<EventEntity>> {

    /**
     * The map is built on a worker thread, while the calendar view is touched only on the UI
     * thread.
     */
    override fun onChanged(events: List<EventEntity>?) {
        val thread = Thread {
            if (events != null) {
                activity.mDataMap = activity.buildMap(events)
            } else {
                activity.mDataMap?.clear()
            }
            activity.runOnUiThread {
                (activity.mCalendarView?.dayBinder as CustomizedDayBinder).setDataMap(activity.mDataMap)
                activity.mCalendarView?.notifyMonthChanged(month)
                activity.selectDate(activity.mSelectedDate)
            }
        }
        thread.start()
    }
}
