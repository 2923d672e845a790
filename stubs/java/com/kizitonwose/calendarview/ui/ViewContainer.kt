/*
 * Stand-in for kizitonwose CalendarView 0.3.x (com.kizitonwose.calendarview, on org.threeten.bp),
 * which no registry here serves: a working month calendar written from what this app calls.
 */
package com.kizitonwose.calendarview.ui

import android.view.View

/** Holds the views of one day cell; subclasses look up their child views once. */
open class ViewContainer(val view: View)
