/*
 * Holds one calendar event (dates, event and alarm times, repeat mode, and ids tying it to Google
 * calendar or birthday sources) and builds it from backup rows, web models, Google calendar data,
 * holidays or user input. getBackupArray writes the same fourteen-column order that
 * from(Array<String>) reads back and getColumnNames labels; the private parsers accept several
 * text forms for dates and times. getRecurringEventsFrom turns one event into single-day rows that
 * share a fresh repeat_event_id, and eventTimeComparator orders rows by start date plus
 * alarm-or-event time.
 */
package com.telrinor.database

import com.telrinor.web.EventGsonModel
import java.io.Serializable
import java.util.Locale
import java.util.UUID
import kotlin.math.min
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.Month
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException
import org.threeten.bp.temporal.ChronoUnit

/**
 * alarm_repeat_position selects the repeat mode read by getRecurringEventsFrom (0 none, 1 weekly,
 * 2 monthly, 3 yearly); repeat_event_id groups the rows of one series, and for the Google and
 * birthday ids both null and 0 mean "none". is_user_event is not part of the backup array.
 */
data class EventEntity(
    var event_id : Long?,
    var title: String?,
    var start_date : LocalDate?,
    var end_date : LocalDate?,
    var admin_event : Boolean,
    var event_time : LocalTime?,
    var alarm_time : LocalTime?,
    var alarm_repeat_position: Int,
    var google_event_id: Int?,
    var google_reminder_id: Int?,
    var birthday_event_id: Int?,
    var birthday_reminder_id: Int?,
    var is_original_event: Boolean,
    var repeat_event_id : String?,
    var is_user_event: Boolean
) : Serializable {
    /**
     * Lists only id, title, dates and times, one per line; flags, repeat data and linked ids are
     * left out.
     */
    public fun print() : String = "id: $event_id\ntitle: $title\nstartDate: $start_date\nEnd date: $end_date\nEvent time: $event_time\nAlarm Time: $alarm_time"

    public val isAlarmSet : Boolean get() = alarm_time != null
    /**
     * Zero counts as "no id", as in isGoogleEvent.
     */
    public val isBirthdayEvent : Boolean get() = birthday_event_id != null && birthday_event_id != 0
    /**
     * getGoogleBirthdayEventFrom stores 0 here, so birthday rows answer false to this while
     * isBirthdayEvent can still be true.
     */
    public val isGoogleEvent : Boolean get() = google_event_id != null && google_event_id != 0
    public val isUserEvent get() = is_user_event
    public val isHolidayEvent : Boolean get() = admin_event

    public fun getAlarmTime() : LocalTime? = alarm_time

    /**
     * True for any series row, including the day slices of a multi-day event that
     * getRecurringEventsFrom cuts up under repeat mode 0.
     */
    public val isRecurring : Boolean get() = repeat_event_id != null

    /**
     * Field-by-field copy; the date and time values are immutable, so getRecurringEventsFrom can
     * shift a copy's dates without touching the source event.
     */
    public fun copy() : EventEntity = EventEntity(
        event_id, title, start_date, end_date, admin_event, event_time, alarm_time,
        alarm_repeat_position, google_event_id, google_reminder_id, birthday_event_id, birthday_reminder_id,
        is_original_event, repeat_event_id, is_user_event
    )

    /**
     * Null fields become empty strings, which the parsers and toIntOrNull in from(Array<String>)
     * read back as null. Dates are written as yyyy-MM-dd and times in 12-hour US form, so 14:05 is
     * written as "02:05 PM".
     */
    public fun getBackupArray() : Array<String?> = arrayOf<String?>(
        event_id.toString(),
        if(title != null) title else "",
        start_date?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) ?: "",
        end_date?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) ?: "",
        admin_event.toString(),
        event_time?.format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US)) ?: "",
        alarm_time?.format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US)) ?: "",
        alarm_repeat_position.toString(),
        google_event_id?.toString() ?: "",
        google_reminder_id?.toString() ?: "",
        birthday_event_id?.toString() ?: "",
        birthday_reminder_id?.toString() ?: "",
        is_original_event.toString(),
        repeat_event_id ?: ""
    )

    companion object {
        const val TAG = "EventEntity"

        // Reads the getBackupArray layout. Any exception, such as a short array or a non-numeric
        // id or repeat position, is printed and yields null. Every event built here is marked as a
        // user event, whatever its source.
        fun from(line: Array<String>) : EventEntity? {
            var mEvent: EventEntity? = null
            try {
                val id = line[0].toLong()
                val title = line[1]
                val start_date = parseDateFromText(line[2])
                val end_date = parseDateFromText(line[3])
                val admin_event = line[4].toBoolean()
                val event_time = parseTimeFromText(line[5])
                val alarm_time = parseTimeFromText(line[6])
                val alarm_repeat_position = line[7].toInt()
                val google_event_id = line[8].toIntOrNull(10)
                val google_reminder_id = line[9].toIntOrNull(10)
                val birthday_event_id = line[10].toIntOrNull(10)
                val birthday_reminder_id = line[11].toIntOrNull(10)
                val is_original_event = line[12].toBoolean()
                // An empty column means the event belongs to no series.
                val repeat_event_id = if (line[13] == "") null else line[13]
                // title comes straight from the array and cannot be null, so in practice this
                // check rejects rows whose dates or event time were empty or failed to parse.
                if (title != null && start_date != null && end_date != null && event_time != null) {
                    mEvent = EventEntity(
                        id,
                        title, start_date, end_date, admin_event,
                        event_time, alarm_time, alarm_repeat_position, google_event_id, google_reminder_id,
                        birthday_event_id, birthday_reminder_id, is_original_event, repeat_event_id,
                        true
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return mEvent
        }

        // Returns null when id, title or either date is missing. The dates must be yyyy-MM-dd;
        // other text makes LocalDate.parse throw, and that exception reaches the caller. Every
        // result is a holiday event.
        fun from(gsonEvent: EventGsonModel) : EventEntity? {
            val id = gsonEvent.getId()
            val title = gsonEvent.getTitle()
            val start_date_text = gsonEvent.getStart_date()
            val end_date_text = gsonEvent.getEnd_date()

            return if (id == null || title == null || start_date_text == null || end_date_text == null) {
                null
            } else {
                val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                val start_date = LocalDate.parse(start_date_text, formatter)
                val end_date = LocalDate.parse(end_date_text, formatter)
                getHolidayEventFrom(id, title, start_date, end_date)
            }
        }


        // Only the calendar date is kept, and start and end are the same day. calendarId is stored
        // as both the Google event id and the Google reminder id. Worked case: a timed start at
        // 14:37:52 gives event time 14:37, and the alarm is 14:37 with hasAlarm or 08:00 without
        // it.
        fun getGoogleCalendarEventFrom(calendarId: Int, title: String,
                                       startDateTime: LocalDateTime, isAllDay: Boolean,
                                       hasAlarm: Boolean): EventEntity {
            // Without an alarm the reminder defaults to 8:00 AM

            val startDate = LocalDate.of(startDateTime.year, startDateTime.monthValue, startDateTime.dayOfMonth)
            // All-day events are placed at midnight; seconds are always dropped.
            val startTime = if (isAllDay) LocalTime.of(0, 0, 0) else LocalTime.of(startDateTime.hour, startDateTime.minute, 0)
            val alarmTime = if (hasAlarm) startTime else LocalTime.of(8, 0, 0)

            return EventEntity(
                null, title, startDate, startDate, false, startTime, alarmTime,
                0, calendarId, calendarId, null, null, false, null,
                false)
        }

        // The Google ids are set to 0 and calendarId goes into both birthday ids. The event is
        // placed at midnight of its start date, with a 09:00 reminder.
        fun getGoogleBirthdayEventFrom(calendarId: Int, title: String, startDateTime: LocalDateTime) : EventEntity {
            val zeroTime = LocalTime.of(0, 0, 0)
            val reminderTime = LocalTime.of(9, 0, 0)

            val startDate = LocalDate.of(startDateTime.year, startDateTime.monthValue, startDateTime.dayOfMonth)

            return EventEntity(
                null, title, startDate, startDate, false, zeroTime, reminderTime,
                0, 0, 0, calendarId, calendarId, false, null,
                false)
        }

        // admin_event is true, so isHolidayEvent holds; the caller's uid is kept. Each holiday is
        // placed at midnight with a 07:01 reminder and is not a user event.
        fun getHolidayEventFrom(uid: Long, title: String, startDate: LocalDate, endDate: LocalDate) : EventEntity {
            val holidayStartEventTime = LocalTime.of(0,0)
            val holidayRemindTime = LocalTime.of(7, 1)
            return EventEntity(
                uid, title, startDate, endDate, true, holidayStartEventTime, holidayRemindTime,
                0, null, null, null, null, true, null,
                false
            )
        }

        fun getUserManualEventFrom(title: String, startDate: LocalDate?, endDate: LocalDate?,
                                   eventTime: LocalTime, alarmTime: LocalTime?, alarmRepeatMode: Int)
        : EventEntity {
            // A null endDate falls back to startDate, so the event spans one day unless an end is
            // given.
            return EventEntity(
                null, title, startDate, if(endDate != null) endDate else startDate, false,
                eventTime, alarmTime, alarmRepeatMode, null, null,
                null, null, true, null,
                true
            )
        }

        /**
         * The rows for one edited event: one occurrence of a repeating series keeps its repeat and
         * stays one row, as its series already holds the other dates; any other event is expanded
         * as getRecurringEventsFrom does.
         */
        public fun getEditedEventsFrom(event: EventEntity) : ArrayList<EventEntity> =
            if (event.isRecurring && event.alarm_repeat_position != 0) arrayListOf(event)
            else getRecurringEventsFrom(event)

        // Each call draws a new UUID. When rows are produced, it is written onto the passed-in
        // event as well as onto every copy, so the caller's object changes. A single-day mode-0
        // event is returned as the same instance, and a mode other than 0 to 3 yields an empty
        // list.
        public fun getRecurringEventsFrom(event: EventEntity) : ArrayList<EventEntity> {
            val repeatMode = event.alarm_repeat_position
            val ret = ArrayList<EventEntity>()
            val id = UUID.randomUUID().toString()
            if (repeatMode == 0) {
                // event does not repeat, just add original
                val numDays = event.start_date?.until(
                    event.end_date,
                    ChronoUnit.DAYS
                )
                // numDays is null when there is no start date. When the end date comes before the
                // start, numDays is negative, so the event is kept as one row.
                if (numDays != null && numDays > 0) {
                    // event has duration > than one day thus needs to be chopped up
                    // into one day events
                    event.repeat_event_id = id
                    // The loop is inclusive, so a span of numDays gives numDays + 1 rows; a start
                    // on day 1 ending on day 3 has numDays 2 and gives rows for days 1, 2 and 3.
                    // The cap of 366 limits a series to 367 rows.
                    val top = min(numDays.toInt(), 366)
                    for (i in 0..top) {
                        val e = event.copy()
                        e.start_date = event.start_date?.plusDays(i.toLong())
                        e.end_date = e.start_date
                        ret.add(e)
                    }
                } else {
                    ret.add(event)
                }
            } else if (repeatMode == 1) {
                // repeat weekly -- one year
                event.repeat_event_id = id
                // Offset 0 is the original date, so this yields 52 single-day rows. Any multi-day
                // length is lost, because each end date is set to its start.
                for (i in 0..51) {
                    // only add 52 weeks
                    val e = event.copy()
                    e.start_date = event.start_date?.plusWeeks(i.toLong())
                    e.end_date = e.start_date
                    ret.add(e)
                }
            } else if (repeatMode == 2) {
                // repeat monthly -- three years
                event.repeat_event_id = id
                // Each offset is added to the original start, not chained, so month-end clamping
                // does not carry over: a start on the 31st gives the 30th in 30-day months but the
                // 31st again in 31-day months.
                for (i in 0..35) {
                    val e = event.copy()
                    e.start_date = event.start_date?.plusMonths(i.toLong())
                    e.end_date = e.start_date
                    ret.add(e)
                }
            } else if (repeatMode == 3) {
                // repeat yearly 10 years max
                event.repeat_event_id = id
                // Ten rows including the original year. plusYears moves a leap-day start to the
                // 28th in non-leap years.
                for (i in 0..9) {
                    val e = event.copy()
                    e.start_date = event.start_date?.plusYears(i.toLong())
                    e.end_date = e.start_date
                    ret.add(e)
                }
            }

            return ret
        }

        // Matches three-letter English month abbreviations, ignoring case and surrounding spaces;
        // any other text gives null.
        private fun getMonth(name: String) : Month? {
            return when (name.trim().lowercase(Locale.US)) {
                "jan" -> { Month.JANUARY }
                "feb" -> { Month.FEBRUARY }
                "mar" -> { Month.MARCH }
                "apr" -> { Month.APRIL }
                "may" -> { Month.MAY }
                "jun" -> { Month.JUNE }
                "jul" -> { Month.JULY }
                "aug" -> { Month.AUGUST }
                "sep" -> { Month.SEPTEMBER }
                "oct" -> { Month.OCTOBER }
                "nov" -> { Month.NOVEMBER }
                "dec" -> { Month.DECEMBER }
                else -> { null }
            }
        }

        // Tries "02:05 PM", then 24-hour "14:05", then "2:05 PM". Empty text returns null without
        // parsing, and text that fits none of the three also returns null.
        private fun parseTimeFromText(text: String) : LocalTime? {
            var time: LocalTime? = null
            val formatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.US)
            val formatter24H = DateTimeFormatter.ofPattern("H:mm", Locale.US)
            val formatterReduced = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

            try {
                if (text != ""){
                    time = LocalTime.parse(text, formatter)
                }
            } catch (e: DateTimeParseException) {
                try {
                    if (text != ""){
                        time = LocalTime.parse(text, formatter24H)
                    }
                } catch (e: DateTimeParseException) {
                    try {
                        if (text != ""){
                            time = LocalTime.parse(text, formatterReduced)
                        }
                    } catch (e: DateTimeParseException) {
                        e.printStackTrace()
                        return null
                    }
                }
            }

            return time
        }

        // Empty text returns null. Anything not in yyyy-MM-dd form is split on spaces as "weekday
        // month day time zone year". If there are fewer than six tokens, the index throws an
        // exception that is not a DateTimeParseException, so it escapes this method;
        // from(Array<String>) catches it and returns null.
        private fun parseDateFromText(text: String) : LocalDate? {
            var date: LocalDate? = null
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)
            val localDateFormatter = DateTimeFormatter.ofPattern("EEE MMM d hh:mm:ss zzz yyyy", Locale.US)
            val localDateFormatterReduced = DateTimeFormatter.ofPattern("EEE MMM dd hh:mm:ss zzz yyyy", Locale.US)

            try {
                if (text != "") date = LocalDate.parse(text, formatter)
            } catch (e: DateTimeParseException) {
                val tokens: List<String> = text.trim().split(" ")
                val month = getMonth(tokens[1].trim())
                val day = tokens[2].trim().toIntOrNull(10)
                val year = tokens[5].trim().toIntOrNull(10)
                // Tokens 1, 2 and 5 are the month abbreviation, the day and the year; all three
                // must be readable to build the date directly.
                if (month != null && day != null && year != null) {
                    date = LocalDate.of(year, month, day)
                }
                // The full-pattern formatters are tried only when the token route gave no date; if
                // all routes fail the trace is printed and null is returned.
                if (date == null) {
                    try {
                        if (text != "") {
                            date = LocalDate.parse(text, localDateFormatter)
                        }
                    } catch (e: DateTimeParseException) {
                        try {
                            if (text != "") date = LocalDate.parse(text, localDateFormatterReduced)
                        } catch (e: DateTimeParseException) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            return date
        }

        // The getter creates a new comparator on each access. Each side uses its alarm time when
        // set and its event time otherwise, joined to its start date at minute precision and
        // converted to epoch millis in the system zone. For two events on the same date, one with
        // a 07:00 alarm and a 20:00 event time sorts before one with a 09:00 event time and no
        // alarm.
        val eventTimeComparator : Comparator<EventEntity>
            get() = object : Comparator<EventEntity> {
            override fun compare(p0: EventEntity?, p1: EventEntity?): Int {
                if (p0 != null && p1 != null) {
                    val time1 = if (p0.alarm_time != null)
                        p0.alarm_time else p0.event_time
                    val time2 = if (p1.alarm_time != null)
                        p1.alarm_time else p1.event_time

                    if (time1 != null && time2 != null) {
                        val dateTime1 = p0.start_date?.atTime(time1.hour, time1.minute, 0)
                        val dateTime2 = p1.start_date?.atTime(time2.hour, time2.minute, 0)

                        if (dateTime1 != null && dateTime2 != null) {
                            val timeEpochMilli1 = ZonedDateTime.of(dateTime1, ZoneId.systemDefault())
                                .toInstant().toEpochMilli()
                            val timeEpochMilli2 = ZonedDateTime.of(dateTime2, ZoneId.systemDefault())
                                .toInstant().toEpochMilli()

                            val diff = timeEpochMilli1 - timeEpochMilli2
                            // signum turns the Long difference into -1, 0 or 1 without truncating
                            // it to Int.
                            return java.lang.Long.signum(diff)
                        }
                    }
                } else if (p0 == null && p1 == null) {
                    return 0
                } else if (p0 == null) {
                    // A null entry sorts before a non-null one.
                    return -1
                } else {
                    return 1
                }
                // Reached when both entries exist but either has no start date or no time at all;
                // such pairs compare as equal.
                return 0
            }
        }

        // The labels follow the order of getBackupArray and from(Array<String>): fourteen columns,
        // with no user-event column.
        fun getColumnNames() : Array<String> = arrayOf("id", "title", "startDate", "endDate", "adminEvent", "eventTime",
            "alarmTime", "alarmRepeatPosition", "googleEventId", "googleReminderId", "birthdayEventId",
            "birthdayReminderId", "isOriginalEvent", "repeatEventId")
    }
}
