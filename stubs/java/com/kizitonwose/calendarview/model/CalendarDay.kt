/*
 * Stand-in for kizitonwose CalendarView 0.3.x (com.kizitonwose.calendarview, on org.threeten.bp),
 * which no registry here serves: a working month calendar written from what this app calls.
 */
package com.kizitonwose.calendarview.model

import org.threeten.bp.LocalDate

/** One cell of a month page. */
data class CalendarDay(val date: LocalDate, val owner: DayOwner)
