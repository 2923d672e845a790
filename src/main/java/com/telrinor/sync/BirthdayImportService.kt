/*
 * Copies birthday events from the device calendar provider into the app's event table, or deletes
 * them again. startSync and startUnsync send an action, and onHandleIntent runs the matching job
 * on the IntentService worker thread. The import reads every calendar, collects the ids whose name
 * lacks "contacts", and then queries events in a three-year window while excluding those ids, so
 * contacts calendars remain. Rows become date-only entities, are inserted together, and
 * AlarmSchedulerService.startService runs last.
 */
package com.telrinor.sync

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.util.Log
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import com.telrinor.util.Constants
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

class BirthdayImportService : IntentService("BirthdayImportService") {

    companion object {
        private const val ACTION_SYNC = "actionSync"
        private const val ACTION_UNSYNC = "actionUnsync"

        fun startSync(context: Context) {
            val intent = Intent(context, BirthdayImportService::class.java)
            intent.action = ACTION_SYNC
            context.startService(intent)
        }

        fun startUnsync(context: Context) {
            val intent = Intent(context, BirthdayImportService::class.java)
            intent.action = ACTION_UNSYNC
            context.startService(intent)
        }
    }

    /**
     * A null intent or any other action string does nothing.
     */
    override fun onHandleIntent(intent: Intent?) {
        intent?.let {
            when (intent.action) {
                ACTION_SYNC ->  importCalendarEvents()
                ACTION_UNSYNC -> clearCalendarEvents()
            }
        }
    }

    private fun importCalendarEvents() {
        val calendarUri = CalendarContract.Calendars.CONTENT_URI
        // Ids of all calendars except the contacts (birthday) ones, to be excluded from the query
        val nonContactCalendarsId: MutableList<Long> = mutableListOf()
        try {
            contentResolver?.query(calendarUri,
                Constants.CALENDAR_PROJECTION,
                null,
                null,
                null)?.also {
                // A calendar whose id or column-3 name is null is never added, so its events are
                // not excluded. A missing calendar permission throws SecurityException, which is
                // printed and leaves the list empty.
                while (it.moveToNext()) {
                    val id: Long? = if (it.isNull(0)) null else it.getLong(0)
                    val name: String? = if (it.isNull(3)) null else it.getString(3)
                    if (id != null && name != null && !name.contains("contacts",
                            ignoreCase = true)) {
                        nonContactCalendarsId.add(id)
                    }
                }
            }.also {
                it?.close()
            }
        } catch (ex: SecurityException) {
            ex.printStackTrace()
        }

        val eventUri = CalendarContract.Events.CONTENT_URI
        val localDateTime = LocalDateTime.now()
        // If now falls in year Y, the window runs from Jan 1 of Y-1 at 00:00:00 to Dec 31 of Y+1
        // at 23:59:59 in the device zone, and an event must both start and end inside it.
        val startLocalDateTime = localDateTime.minusYears(1).withMonth(1).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0)
        val endLocalDateTime = localDateTime.plusYears(1).withMonth(12).withDayOfMonth(31).withHour(23).withMinute(59).withSecond(59)
        val startDateMillis: Long = startLocalDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val endDateMillis: Long = endLocalDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        var selection = "(${CalendarContract.Events.DTSTART} >= ?) AND (${CalendarContract.Events.DTEND} <= ?)"
        // With no ids, the selection has no calendar clause and every event in the window is
        // imported. With three ids the placeholders become ?,?,?.
        if (nonContactCalendarsId.isNotEmpty()) {
            var escapeString = ""
            for (i in nonContactCalendarsId.indices) {
                if (i==0) escapeString += "?" else escapeString += ",?"
            }
            selection = "(${CalendarContract.Events.DTSTART} >= ?) AND (${CalendarContract.Events.DTEND} <= ?) AND ${CalendarContract.Events.CALENDAR_ID} NOT IN ($escapeString)"
        }

        // Arguments follow placeholder order: both window bounds first, then each excluded id in
        // list order, so their count matches the ? marks.
        val selectionArgs: Array<String?> = if (nonContactCalendarsId.isEmpty()) {
            arrayOf(startDateMillis.toString(), endDateMillis.toString())
        } else {
            val lst: MutableList<String> = mutableListOf()
            lst.add(startDateMillis.toString())
            lst.add(endDateMillis.toString())
            for (id in nonContactCalendarsId) {
                lst.add(id.toString())
            }
            lst.toTypedArray()
        }

        val list = mutableListOf<EventEntity>()

        try {
            val utcTimeZone = TimeZone.getTimeZone("UTC+0")
            val localTimeZone = TimeZone.getDefault()
            val cursor = contentResolver?.query(eventUri,
                Constants.EVENT_PROJECTION,
                selection,
                selectionArgs,
                null)
            while (cursor?.moveToNext() == true) {
                // Get the field values
                val id = cursor.getLong(0)
                val title = cursor.getString(1)
                val localDateMillis = cursor.getLong(2)
                val endDateMillis = cursor.getLong(3)
                val allDay = cursor.getInt(4)
                val hasAlarm = cursor.getInt(5)
                val eventStatus = cursor.getInt(6)

                Log.d("SettingsActivity",
                    "$id: $title | ${Date(localDateMillis)} | allDay = ${allDay == 1} | hasAlarm = ${hasAlarm == 1}")

                // All-day starts are read in UTC and timed ones in the device zone. An all-day
                // start at UTC midnight read in a UTC-5 zone would fall at 19:00 on the previous
                // day and give the wrong date.
                val cal = Calendar.getInstance(if (allDay == 1) utcTimeZone else localTimeZone, Locale.US)
                cal.timeInMillis = localDateMillis
                // Calendar.MONTH counts from 0, hence the +1. Hour, minute and second are set to
                // 0, so only the date is kept.
                val localDate = LocalDateTime.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
                // An event id of 0 is stored as 99; any other id is narrowed to Int.
                val calId = if (id.toInt() == 0) 99 else id.toInt()
                list.add(EventEntity.getGoogleBirthdayEventFrom(calId, title, localDate))
            }
            cursor?.close()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }

        // If DBHelper, its db or the DAO is null, nothing is inserted, yet the alarm and widget
        // refresh still runs. A SecurityException in the event query also lands here, with the
        // rows read before it.
        DBHelper.getInstance(this)?.db?.eventDAO()?.insertAll(list.toList())
        AlarmSchedulerService.startService(this)
    }

    /**
     * Removes the birthday rows, then reschedules alarms and the widget in the same way an import
     * does.
     */
    private fun clearCalendarEvents() {
        DBHelper.getInstance(this)?.db?.eventDAO()?.deleteAllGoogleBirthdayEvents()
        AlarmSchedulerService.startService(this)
    }
}
