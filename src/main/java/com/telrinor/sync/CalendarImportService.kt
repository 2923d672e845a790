/*
 * Copies ordinary calendar events from the device calendar provider into the app's event table, or
 * deletes them again. startSync and startUnsync send an action, and onHandleIntent runs the job on
 * the IntentService worker thread. The import first collects the ids of calendars whose name
 * mentions contacts or holiday, then queries events in a three-year window that excludes those
 * ids. Each row keeps its all-day and alarm flags, and timed events keep hour and minute. All rows
 * are inserted together, and then AlarmSchedulerService.startService runs.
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

/**
 * These share their values with BirthdayImportService's constants, but each intent names its
 * service class, so only this service reads them.
 */
private const val ACTION_SYNC = "actionSync"
private const val ACTION_UNSYNC = "actionUnsync"

class CalendarImportService : IntentService("CalendarImportService") {

    companion object {
        fun startSync(context: Context) {
            val intent = Intent(context, CalendarImportService::class.java)
            intent.action = ACTION_SYNC
            context.startService(intent)
        }

        fun startUnsync(context: Context) {
            val intent = Intent(context, CalendarImportService::class.java)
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
        // Ids of the contacts and holiday calendars, to be excluded from the query
        val contactCalendarsId: MutableList<Long> = mutableListOf()
        try {
            contentResolver?.query(calendarUri,
                Constants.CALENDAR_PROJECTION,
                null,
                null,
                null)?.also {
                // A calendar whose id or column-3 name is null is never added, so its events stay
                // in the import. A missing calendar permission throws SecurityException, which is
                // printed and leaves the list empty.
                while (it.moveToNext()) {
                    val id: Long? = if (it.isNull(0)) null else it.getLong(0)
                    val name: String? = if (it.isNull(3)) null else it.getString(3)
                    if (id != null && name != null && (name.contains("contacts",
                            ignoreCase = true) || name.contains("holiday",
                                ignoreCase = true))) {
                        contactCalendarsId.add(id)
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
        // at 23:59:59 in the device zone. An event that starts or ends outside it is skipped.
        val startLocalDateTime = localDateTime.minusYears(1).withMonth(1).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0)
        val endLocalDateTime = localDateTime.plusYears(1).withMonth(12).withDayOfMonth(31).withHour(23).withMinute(59).withSecond(59)
        val startDateMillis: Long = startLocalDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val endDateMillis: Long = endLocalDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        var selection = "(${CalendarContract.Events.DTSTART} >= ?) AND (${CalendarContract.Events.DTEND} <= ?)"
        // With an empty list the query has no calendar clause, so contacts and holiday events are
        // imported too. Otherwise one ? is added per id, for example ?,? for two ids.
        if (contactCalendarsId.isNotEmpty()) {
            var escapeString = ""
            for (i in contactCalendarsId.indices) {
                if (i==0) escapeString += "?" else escapeString += ",?"
            }
            selection = "(${CalendarContract.Events.DTSTART} >= ?) AND (${CalendarContract.Events.DTEND} <= ?) AND ${CalendarContract.Events.CALENDAR_ID} NOT IN ($escapeString)"
        }

        // Arguments follow placeholder order: both window bounds first, then each excluded id in
        // list order, so their count matches the ? marks.
        val selectionArgs: Array<String?> = if (contactCalendarsId.isEmpty()) {
            arrayOf(startDateMillis.toString(), endDateMillis.toString())
        } else {
            val lst: MutableList<String> = mutableListOf()
            lst.add(startDateMillis.toString())
            lst.add(endDateMillis.toString())
            for (id in contactCalendarsId) {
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

                Log.d("SettingsActivity",
                    "$id: $title | ${Date(localDateMillis)} | allDay = ${allDay == 1} | hasAlarm = ${hasAlarm == 1}")

                // All-day starts are read in UTC and timed ones in the device zone. An all-day
                // start at UTC midnight read in a UTC-5 zone would fall at 19:00 on the previous
                // day.
                val cal = Calendar.getInstance(if (allDay == 1) utcTimeZone else localTimeZone, Locale.US)
                cal.timeInMillis = localDateMillis
                // All-day events keep only their date. Timed events keep hour and minute and drop
                // seconds; a start of 14:37:52 local is stored as 14:37:00. Calendar.MONTH counts
                // from 0, hence the +1.
                val localDate = if (allDay == 1) {
                    LocalDateTime.of(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH) + 1,
                        cal.get(Calendar.DAY_OF_MONTH),
                        0,
                        0,
                        0)
                } else {
                    LocalDateTime.of(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH) + 1,
                        cal.get(Calendar.DAY_OF_MONTH),
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE),
                        0)
                }

                // An event id of 0 is stored as 99; any other id is narrowed to Int.
                val calId = if (id.toInt() == 0) 99 else id.toInt()

                // The provider's flag columns hold 1 for true, so any other value is passed as
                // false.
                val entity = EventEntity.getGoogleCalendarEventFrom(calId, title, localDate, allDay == 1, hasAlarm == 1)
                list.add(entity)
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
     * Removes the imported calendar rows, then reschedules alarms and the widget in the same way
     * an import does.
     */
    private fun clearCalendarEvents() {
        DBHelper.getInstance(this)?.db?.eventDAO()?.deleteAllGoogleCalendarEvents()
        AlarmSchedulerService.startService(this)
    }
}
