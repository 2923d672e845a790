/*
 * Stand-in for kizitonwose CalendarView 0.3.x (com.kizitonwose.calendarview, on org.threeten.bp),
 * which no registry here serves: a working month calendar written from what this app calls.
 */
package com.kizitonwose.calendarview.model

/** Which month a cell's day belongs to: the page's own month or the one before or after it. */
enum class DayOwner {
    PREVIOUS_MONTH, THIS_MONTH, NEXT_MONTH
}
