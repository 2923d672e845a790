/*
 * Holds one calendar day cell's child views, looked up by id once when the container is built, so
 * that CustomizedDayBinder can reach them on each bind without searching again.
 */
package com.telrinor.calendar

import android.view.View
import android.widget.TextView

import com.telrinor.R
import com.kizitonwose.calendarview.ui.ViewContainer

class DayViewContainer(view: View) : ViewContainer(view) {
    val textDay = view.findViewById<TextView>(R.id.calendarDayText)
    val textWeekNumber = view.findViewById<TextView>(R.id.calendarWeekText)
    val bg = view.findViewById<View>(R.id.calendarDayBackground)
    val eventDot = view.findViewById<View>(R.id.calendarDayEventDot)
    val eventAlarmedDot = view.findViewById<View>(R.id.calendarDayAlarmedEventDot)
    val holidayBg = view.findViewById<View>(R.id.calendarDayHolidayBackground)
}
