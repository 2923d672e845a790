/*
 * Supplies the rows of the widget's event list from a factory that reads today's events and the
 * current month's events from the DAO, sorting each list by EventEntity.eventTimeComparator. The
 * list is laid out as today's rows, then one month header row, then the month's rows. Each empty
 * section shows a single "no events" row. The data and colour fields are filled in onCreate and
 * refreshed in onDataSetChanged. getCount and getViewAt both read those cached lists, so they must
 * size the sections the same way.
 */
package com.telrinor.widget

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.telrinor.R
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import com.telrinor.util.Constants
import com.telrinor.util.CustomizationHelper
import com.telrinor.util.FormatUtils
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.YearMonth
import org.threeten.bp.format.DateTimeFormatter

class CalendarWidgetService: RemoteViewsService()
{
    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory
    {
        Log.d(TAG, "onGetViewFactory")
        // A new factory is made on each call, holding this service as its context.
        return CalendarRemoteViewsFactory(this)
    }

    inner class CalendarRemoteViewsFactory(private val context: Context): RemoteViewsFactory
    {
        private var mTodayData: List<EventEntity>? = null
        private var mData: List<EventEntity>? = null
        // Gives a month-day text such as "5 Mar" in the locale from Constants. dtfDateStart gives
        // the start of a same-month range, such as "5 -".
        private val dtfDate = DateTimeFormatter.ofPattern("d MMM", Constants.getCurrentCountry())
        private val dtfDateStart = DateTimeFormatter.ofPattern("d -")
        // These colours are read again on each data refresh, so customisation changes show after
        // the next reload.
        private var mEventsColor = CustomizationHelper.getEventColor(context)
        private var mAlarmedEventsColor = CustomizationHelper.getAlarmedEventColor(context)
        private var mPrimaryColor = CustomizationHelper.getBackgroundColor(context)

        override fun onCreate()
        {
            updateEventsData()
        }

        override fun onDestroy() { }

        override fun getLoadingView() = RemoteViews("com.telrinor", R.layout.widget_loading_view)

        override fun getItemId(position: Int) = position.toLong()

        // Ids are just positions, so they are not stable across reloads.
        override fun hasStableIds() = false

        // Matches the distinct row layouts: plain item (also used for the empty and error rows),
        // holiday, imported and month header.
        override fun getViewTypeCount() = 4

        override fun onDataSetChanged()
        {
            Log.d(TAG, "onDataSetChanged")
            updateEventsData()
        }

        // Counts today's rows (at least 1), then the header, then the month's rows (at least 1).
        // With 2 events today and none this month, the count is 2 + 1 + 1 = 4.
        override fun getCount() = (mTodayData?.size ?: 0).let { if (it == 0) 1 else it } + 1 + (mData?.size ?: 0).let { if (it == 0) 1 else it }

        override fun getViewAt(position: Int): RemoteViews
        {
            val todaySize = (mTodayData?.size ?: 0).let { if (it == 0) 1 else it }
            // month events plus the header row
            val monthSize = (mData?.size ?: 0).let { if (it == 0) 2 else it + 1 }
            // Take 2 today events and 3 month events. Positions 0 and 1 are today's rows, 2 is the
            // header, and 3 to 5 map to month indexes 0 to 2. An empty month list turns every
            // position after the header into the empty row.
            return when
            {
                position < todaySize                    ->
                {
                    if ((mTodayData?.size ?: 0) == 0) getEmptyItemView() else getTodayItemView(position)
                }
                position - todaySize == 0 ->
                {
                    getMonthHeaderView()
                }
                (mData?.size ?: 0) == 0 ->
                {
                    getEmptyItemView()
                }
                else ->
                {
                    getMonthItemView(position, todaySize, monthSize)
                }
            }
        }

        private fun getMonthHeaderView(): RemoteViews
        {
            return RemoteViews("com.telrinor", R.layout.widget_header_item).apply {
                val month = LocalDate.now().month
                val monthColor = CustomizationHelper.getFontColor(context)
                setTextViewText(R.id.tvHeaderTitle, FormatUtils.getMonthName(month))
                setTextColor(R.id.tvHeaderTitle, monthColor)
                setInt(R.id.tvHeaderTitle,"setBackgroundColor", mPrimaryColor)
            }
        }

        private fun getTodayItemView(adapterPosition: Int): RemoteViews
        {
            val event = getTodayEvent(adapterPosition)
            return if (event != null)
            {
                // A Google event whose alarm is exactly 08:00 gets no time prefix in its title.
                val isDefaultAlarmGoogleEvent = event.isGoogleEvent && event.isAlarmSet && event.alarm_time == LocalTime.of(8, 0)
                // Holidays and imported (Google or birthday) events get their own layouts. Only
                // other events are coloured by whether an alarm is set.
                val rView = when
                {
                    event.isHolidayEvent -> RemoteViews("com.telrinor", R.layout.widget_list_item_holiday)
                    event.isGoogleEvent || event.isBirthdayEvent -> RemoteViews("com.telrinor", R.layout.widget_list_item_imported)
                    else ->
                    {
                        RemoteViews("com.telrinor", R.layout.widget_list_item).apply {
                            if (event.isAlarmSet && !isDefaultAlarmGoogleEvent)
                                setTextColor(R.id.tvEventTitle, mAlarmedEventsColor)
                            else
                                setTextColor(R.id.tvEventTitle, mEventsColor)
                        }
                    }
                }
                rView.apply {
                    // The text is "<time>: <title>", using alarm_time or else event_time.
                    // Holidays, birthdays and 08:00-alarm Google events show the title alone.
                    setTextViewText(R.id.tvEventTitle, "${
                    if(!event.isHolidayEvent && !event.isBirthdayEvent && !isDefaultAlarmGoogleEvent)
                        "${FormatUtils.getFormattedTime(event.alarm_time ?: event.event_time
                        , this@CalendarWidgetService)}: "
                    else ""}${event.title ?: ""}")
                }
            } else getErrorItemView()
        }

        private fun getMonthItemView(adapterPosition: Int, todayEventsCount: Int?, allEventsCount: Int?): RemoteViews
        {
            // The adapter position is shifted past today's rows and the header to index the month
            // list.
            val event = getMonthEvent(adapterPosition, todayEventsCount, allEventsCount)
            return if (event != null)
            {
                val isDefaultAlarmGoogleEvent = event.isGoogleEvent && event.isAlarmSet && event.alarm_time == LocalTime.of(8, 0)
                val rView = when
                {
                    event.isHolidayEvent -> RemoteViews("com.telrinor", R.layout.widget_list_item_holiday)
                    event.isGoogleEvent || event.isBirthdayEvent -> RemoteViews("com.telrinor", R.layout.widget_list_item_imported)
                    else ->
                    {
                        RemoteViews("com.telrinor", R.layout.widget_list_item).apply {
                            if (event.isAlarmSet && !isDefaultAlarmGoogleEvent)
                                setTextColor(R.id.tvEventTitle, mAlarmedEventsColor)
                            else
                                setTextColor(R.id.tvEventTitle, mEventsColor)
                        }
                    }
                }
                // A single day gives "5 Mar", a range within one month gives "5 - 9 Mar", and a
                // range across months gives "28 Feb - 3 Mar". A missing start date gives an empty
                // string.
                val eventStr =
                        if (event.end_date == null || event.end_date == event.start_date)
                            event.start_date?.format(dtfDate) ?: ""
                        else
                        {
                            val startMonth = event.start_date?.monthValue
                            val endMonth = event.end_date?.monthValue
                            if (startMonth != null && endMonth != null)
                            {
                                if (startMonth == endMonth)
                                    "${event.start_date?.format(dtfDateStart)} ${event.end_date?.format(dtfDate)}"
                                else
                                    "${event.start_date?.format(dtfDate)} - ${event.end_date?.format(dtfDate)}"
                            } else event.start_date?.format(dtfDate) ?: ""
                        }
                rView.apply {
                    // Ordinary events read "<date>, <time>: <title>"; holidays, birthdays and
                    // 08:00-alarm Google events drop the time.
                    setTextViewText(R.id.tvEventTitle, "${if(event.isHolidayEvent || event.isBirthdayEvent || isDefaultAlarmGoogleEvent) eventStr
                    else "$eventStr, ${FormatUtils.getFormattedTime(event.alarm_time ?: event.event_time
                    , this@CalendarWidgetService)}"}: ${event.title ?: ""}")
                }
            } else getErrorItemView()
        }

        private fun getEmptyItemView(): RemoteViews
        {
            return RemoteViews("com.telrinor", R.layout.widget_list_item).apply {
                setTextViewText(R.id.tvEventTitle, getString(R.string.no_events))
            }
        }

        private fun getErrorItemView(): RemoteViews
        {
            return RemoteViews("com.telrinor", R.layout.widget_list_item).apply {
                setTextViewText(R.id.tvEventTitle, "Error")
            }
        }

        private fun getTodayEvent(adapterPosition: Int): EventEntity?
        {
            // This is the last index, or 0 for an empty list. For an empty list getViewAt shows
            // the empty row instead of calling here, so get is not reached with an empty list.
            val maxPosition = (mTodayData?.size ?: 0).let { if(it > 0) it-1 else it }
            // The position is clamped into today's list before the lookup.
            var position = Math.max(0, adapterPosition)
            position = Math.min(maxPosition, position)
            return mTodayData?.get(position)
        }

        private fun getMonthEvent(adapterPosition: Int, todayEventsCount: Int?, allEventsCount: Int?): EventEntity?
        {
            // Removes today's rows and the header row, so with 2 today rows, position 3 becomes
            // month index 0. A negative result is raised to 0.
            var position = adapterPosition - (todayEventsCount ?: 0) - 1
            if (position < 0) position = 0
            else if ((position >= allEventsCount ?: 0)) position = (allEventsCount ?: 1) - 1
            return mData?.get(position)
        }

        // Queries run synchronously on the calling thread. The month range goes from day 1 to day
        // 1 of the next month, the same bounds EventViewModel uses. A null DBHelper, db or DAO
        // leaves both lists null, which the counts treat as empty.
        private fun updateEventsData()
        {
            val now = LocalDate.now()
            val yearMonth = YearMonth.of(now.year, now.month)
            val eventDAO = DBHelper.getInstance(context)?.db?.eventDAO()
            mTodayData = eventDAO?.getAllForTodaySync(now)
            mData = eventDAO?.getAllForPeriodSync(yearMonth.atDay(1), yearMonth.atEndOfMonth().plusDays(1))
            // Sorting here means rows follow eventTimeComparator order whatever order the DAO
            // returns.
            mTodayData = mTodayData?.sortedWith(EventEntity.eventTimeComparator)
            mData = mData?.sortedWith(EventEntity.eventTimeComparator)
            mEventsColor = CustomizationHelper.getEventColor(context)
            mAlarmedEventsColor = CustomizationHelper.getAlarmedEventColor(context)
            mPrimaryColor = CustomizationHelper.getBackgroundColor(context)
        }
    }

    companion object
    {
        const val TAG = "CalendarWidgetService"
    }
}
