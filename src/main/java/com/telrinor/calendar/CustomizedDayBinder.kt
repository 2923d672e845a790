/*
 * Renders each day cell of the calendar view from a set of shared fields: the event map, the
 * selected date, the colors, the week start and the week-number flag. The fields start from
 * CustomizationHelper preferences, and the setters change them. Every bind reads the current
 * values, so a change shows only on cells bound after it. create sets the day-number color once
 * per container. A click on a cell passes that cell's date to the listener.
 */
package com.telrinor.calendar

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView

import com.telrinor.R
import com.telrinor.database.EventEntity
import com.telrinor.util.CustomizationHelper
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder

import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.WeekFields

/**
 * The constructor reads the context's preferences and resources only once; after that, only the
 * setters change the stored values.
 */
class CustomizedDayBinder(context: Context,
                          dataMap: HashMap<LocalDate, ArrayList<EventEntity>>?,
                          listener: OnSelectDateListener?) : DayBinder<DayViewContainer> {

    private val fontFamilyName : String = CustomizationHelper.getFontPref(context)

    /**
     * Maps a date to the events on that date; when the map is null or has no entry for a date, no
     * dots or holiday circle are drawn for it.
     */
    private var mDataMap = dataMap
    private var mFirstDay: DayOfWeek
    private var mListener = listener
    private var mSelectedDate: LocalDate? = null
    private var mShowWeekNumber: Boolean
    /**
     * Set once when the binder is built; bind compares each cell's date with this stored value,
     * not with the clock.
     */
    private var mToday = LocalDate.now()
    private var mTextColor: Int
    private var mEventDot: Int
    private var mHolidayColor: Int
    /**
     * Made once from the font-family preference; bind applies it again with a BOLD or NORMAL
     * style.
     */
    private val mDefaultTypeface = Typeface.create(fontFamilyName, Typeface.NORMAL)

    init {
        mFirstDay = DayOfWeek.MONDAY
        mTextColor = Color.WHITE
        mTextColor = CustomizationHelper.getFontColor(context)
        mShowWeekNumber = CustomizationHelper.getShowWeekNumber(context)
        mEventDot = context.resources?.getColor(android.R.color.holo_green_dark) ?: Color.GREEN
        mHolidayColor = context.resources.getColor(R.color.darkRed)
        mFirstDay = CustomizationHelper.getFirstDayOfWeek(context)
    }

    /**
     * Only stores the date; bind reads it the next time cells are bound.
     */
    fun setSelectedDate(selectedDate: LocalDate?) {
        mSelectedDate = selectedDate
    }

    fun setDataMap(dataMap: HashMap<LocalDate, ArrayList<EventEntity>>?) {
        mDataMap = dataMap
    }

    fun setFontColor(fontColor: Int) {
        mTextColor = fontColor
    }

    fun setEventColor(eventColor: Int) {
        mEventDot = eventColor
    }

    fun setShowWeekNumber(showWeekNumber: Boolean) {
        mShowWeekNumber = showWeekNumber
    }

    fun setWeekStart(dayOfWeek: DayOfWeek) {
        mFirstDay = dayOfWeek
    }

    override fun bind(container: DayViewContainer, day: CalendarDay) {
        val textView = container.textDay

        val isCurrentMonth = day.owner == DayOwner.THIS_MONTH
        val isStartOfWeek = day.date.dayOfWeek == mFirstDay
        val isTheDay = day.date.isEqual(mToday)

        // INVISIBLE keeps the size of days outside the month, so the grid layout does not shift.
        textView?.visibility = if (isCurrentMonth) View.VISIBLE else View.INVISIBLE
        // The week number appears only in the cell whose weekday equals mFirstDay, so each row
        // shows it once.
        container.textWeekNumber?.visibility = if (mShowWeekNumber && isCurrentMonth && isStartOfWeek) View.VISIBLE else View.INVISIBLE
        container.bg?.visibility = if (isTheDay && isCurrentMonth) View.VISIBLE else View.INVISIBLE
        val isSelected = mSelectedDate == day.date
        var eventsRunning = false
        var alarmedEventsRunning = false
        var holidaysRunning = false
        // Sets each of three flags at most once; a guard in the when skips a category that is
        // already set, so later events of that kind change nothing.
        mDataMap?.get(day.date)?.let {
            for(eventDay in it) {
                when {
                    // Is alarmed event?
                    !eventDay.isHolidayEvent && eventDay.isAlarmSet && !alarmedEventsRunning -> {
                        alarmedEventsRunning = true
                    }
                    // is other Event?
                    !eventDay.isHolidayEvent && !eventDay.isAlarmSet && !eventsRunning -> {
                        eventsRunning = true
                    }
                    // Is Holiday
                    eventDay.isHolidayEvent && !holidaysRunning -> {
                        holidaysRunning = true
                    }
                }
                // Stops scanning once all three kinds have been found; for example, with alarmed,
                // holiday, plain, and more after them, the loop ends at the third event.
                if(eventsRunning && alarmedEventsRunning && holidaysRunning){
                    break
                }
            }
        }
        container.eventDot?.visibility = if (eventsRunning && isCurrentMonth) View.VISIBLE else View.GONE
        if(eventsRunning && isCurrentMonth) {
            setColorCircleBackground(container.eventDot, mEventDot)
        }
        container.eventAlarmedDot?.visibility = if (alarmedEventsRunning && isCurrentMonth) View.VISIBLE else View.GONE
        // Selection and holiday share one view; when the day is selected, the selection drawable
        // replaces the red circle.
        container.holidayBg?.visibility = if ((holidaysRunning || isSelected) && isCurrentMonth) View.VISIBLE else View.INVISIBLE
        if(isSelected) {
            container.holidayBg?.setBackgroundResource(R.drawable.selected_day_background)
        }
        else {
            if (holidaysRunning) {
                setColorCircleBackground(container.holidayBg, mHolidayColor)
            }
        }

        textView?.text = day.date.dayOfMonth.toString()
        if (isTheDay) {
            textView?.setTypeface(mDefaultTypeface, Typeface.BOLD)
        }
        else {
            textView?.setTypeface(mDefaultTypeface, Typeface.NORMAL)
        }
        // A week here starts on mFirstDay and needs at least 4 days in the new year; with a Monday
        // start, a January 1 that falls on a Friday still counts in the last week of the previous
        // year.
        val weekFields = WeekFields.of(mFirstDay, 4)
        container.textWeekNumber?.text = day.date.get(weekFields.weekOfWeekBasedYear()).toString()

        // A new listener is set on every bind, so a reused cell reports the date it was last bound
        // to.
        container.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mListener?.onSelectDate(day.date)
            }
        })
    }

    /**
     * The text color is set only here, when the container is made.
     */
    override fun create(view: View): DayViewContainer {
        val container = DayViewContainer(view)
        container.textDay?.setTextColor(mTextColor)
        return container
    }

    /**
     * Replaces the view's background with a filled oval of the given color.
     */
    private fun setColorCircleBackground(view: View?, color: Int) {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.OVAL
        shape.setColor(color)
        view?.background = shape
    }

    interface OnSelectDateListener {
        fun onSelectDate(date: LocalDate)
    }
}
