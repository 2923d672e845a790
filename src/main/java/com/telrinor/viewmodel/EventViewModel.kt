/*
 * Exposes event queries from the DAO reached through DBHelper as LiveData. The user-events query
 * is built once and cached. The month and all-events queries overwrite one shared field on every
 * call, so clearPreviousObservers and getAllEventsForCurrentMonth act on whichever of the two was
 * requested last.
 */
package com.telrinor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import org.threeten.bp.YearMonth

class EventViewModel(application: Application) : AndroidViewModel(application)
{
    private var mEventsForMonth: LiveData<List<EventEntity>>? = null
    private var mUserEvents: LiveData<List<EventEntity>>? = null

    val userEvents: LiveData<List<EventEntity>>?
        get()
        {
            // If DBHelper, its db or the DAO is null, the field stays null and the lookup is
            // retried on the next read.
            if (mUserEvents == null)
            {
                mUserEvents = DBHelper.getInstance(getApplication())
                        ?.db?.eventDAO()?.getUserEvent()
            }
            return mUserEvents
        }

    fun getEventsForMonth(month: YearMonth): LiveData<List<EventEntity>>?
    {
        // The range runs from day 1 of the month to day 1 of the next month; the DAO query decides
        // whether that last day is included.
        mEventsForMonth = DBHelper.getInstance(getApplication())
                ?.db?.eventDAO()
                ?.getAllForPeriod(month.atDay(1), month.atEndOfMonth().plusDays(1))
        return mEventsForMonth
    }

    fun clearPreviousObservers(owner: LifecycleOwner)
    {
        mEventsForMonth?.removeObservers(owner)
    }

    fun getAllEventsForCurrentMonth() = mEventsForMonth?.value

    fun getAllEvents(): LiveData<List<EventEntity>>?
    {
        mEventsForMonth = DBHelper.getInstance(getApplication())
                ?.db?.eventDAO()
                ?.all
        return mEventsForMonth
    }
}
