package com.telrinor.util

import android.provider.CalendarContract
import java.util.Locale
import org.threeten.bp.DayOfWeek

/**
 * App-wide constants and the locale lookup.
 */
object Constants {
    /**
     * The app-wide locale, the device's own. Its country picks the "ru" date patterns and is the
     * alias sent to the holiday and ad servers. Read as currentCountry or getCurrentCountry().
     */
    fun getCurrentCountry(): Locale = Locale.getDefault()

    /**
     * A property form of getCurrentCountry(). It is read on each access, so it follows a change of
     * the default locale.
     */
    val currentCountry: Locale
        /**
         * Without this name the getter would compile to getCurrentCountry(), clashing with the
         * function above on the JVM.
         */
        @JvmName("currentCountry") get() = getCurrentCountry()

    // The import services read index 0 as the calendar id and index 3 as the owner account,
    // which names the "contacts" and "holiday" calendars.
    val CALENDAR_PROJECTION = arrayOf(
        CalendarContract.Calendars._ID,
        CalendarContract.Calendars.ACCOUNT_NAME,
        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        CalendarContract.Calendars.OWNER_ACCOUNT
    )

    // Read by index in this order by both import services.
    val EVENT_PROJECTION = arrayOf(
        CalendarContract.Events._ID,
        CalendarContract.Events.TITLE,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.DTEND,
        CalendarContract.Events.ALL_DAY,
        CalendarContract.Events.HAS_ALARM,
        CalendarContract.Events.STATUS
    )

    // The first day of the week when none has been chosen.
    val WEEKDAY_START: DayOfWeek = DayOfWeek.MONDAY
}
