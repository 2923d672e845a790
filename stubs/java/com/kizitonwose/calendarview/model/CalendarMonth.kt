/*
 * Stand-in for kizitonwose CalendarView 0.3.x (com.kizitonwose.calendarview, on org.threeten.bp),
 * which no registry here serves: a working month calendar written from what this app calls.
 */
package com.kizitonwose.calendarview.model

import org.threeten.bp.YearMonth

/** One page of the calendar: its month and the days shown, week by week (7 days a week). */
data class CalendarMonth(val yearMonth: YearMonth, val weekDays: List<List<CalendarDay>>) {
    /** The month of the year, 1 to 12. */
    val month: Int get() = yearMonth.monthValue
}
