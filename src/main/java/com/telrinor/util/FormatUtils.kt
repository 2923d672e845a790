/*
 * Turns times, months and events into display strings and converts between dp and px using the
 * system display density. Date patterns and month names depend on whether the country code of
 * Constants.currentCountry is "ru", compared without regard to case. getDateTimeTextFor builds a
 * date or date range with the formatter from the caller's pattern, then may append a time that it
 * formats through getFormattedTime.
 */
package com.telrinor.util

import android.content.Context
import android.content.res.Resources
import com.telrinor.database.EventEntity
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.Month
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle

class FormatUtils {
    companion object {
        /**
         * Only the first character is uppercased, using the current country's locale, so "abc"
         * becomes "Abc". An empty string is returned unchanged.
         */
        fun firstLetterUpperCase(text: String): String {
            if (text.isNotEmpty()) {
                val firstLetter: String = text.substring(0, 1)
                if (text.length > 1) {
                    val restOfString: String = text.substring(1, text.length)
                    return firstLetter.uppercase(Constants.currentCountry) + restOfString
                } else {
                    return firstLetter.uppercase(Constants.currentCountry)
                }
            }
            return text
        }

        fun dpToPx(dp: Int): Int {
            // The product is truncated toward zero, so at density 2.75, 10 dp gives 27 px.
            return (dp * Resources.getSystem().displayMetrics.density).toInt()
        }

        fun pxToDp(px: Int): Int {
            // The quotient is truncated too, so a round trip can lose a unit: at density 2.75, 27
            // px gives 9 dp, not 10.
            return (px / Resources.getSystem().displayMetrics.density).toInt()
        }

        fun getFormattedTime(time: LocalTime?, context: Context?): String {
            // The pattern is read even when time is null. A null time yields an empty string.
            val timeFormat: String = CustomizationHelper.getTimeFormat(context)
            var result = ""
            time?.let { t ->
                result = t.format(DateTimeFormatter.ofPattern(timeFormat))
            }

            return result
        }

        fun getToolbarDateFormatPattern(): String {
            // The "ru" variant differs from the other pattern only by the comma before the year.
            return if (Constants.currentCountry.country.equals("ru", true))
                "d MMMM, yyyy"
            else
                "d MMMM yyyy"
        }


        fun getWidgetDateFormatPattern(): String {
            // The "ru" variant uses the short month form MMM where the other pattern uses the full
            // MMMM.
            return if (Constants.currentCountry.country.equals("ru", true))
                "EEEE, d MMM"
            else
                "EEEE, d MMMM"
        }

        fun getAlarmDateFormatPattern(): String {
            return if (Constants.currentCountry.country.equals("ru", true))
                "EEEE, d MMMM, yyyy"
            else
                "EEEE, d MMMM yyyy"
        }

        fun getMonthName(month: Month): String {
            // Every other country gets the locale's full display name.
            return if (Constants.currentCountry.country.equals("ru", true))
                getCorrectRuMonthName(month)
            else
                month.getDisplayName(TextStyle.FULL, Constants.currentCountry)
        }

        fun getDateTimeTextFor(event: EventEntity, dateFormatPattern: String, context: Context?): String {
            val dateFormatter = DateTimeFormatter.ofPattern(dateFormatPattern, Constants.currentCountry)

            var result = ""

            // A null start date leaves the result empty. The end date is added only when it
            // differs from the start, so a one-day event shows a single date.
            result = event.start_date?.format(dateFormatter)?:""

            event.end_date?.let {
                if(it!=event.start_date)
                    result += " - " + it.format(dateFormatter)
            }

            // A Google event with an alarm at exactly 08:00, the reminder that
            // getGoogleCalendarEventFrom gives an event without one, shows no time.
            val isDefaultAlarmGoogleEvent: Boolean = event.isGoogleEvent
                    && event.isAlarmSet
                    && event.alarm_time == LocalTime.of(8, 0)

            // Holiday events, birthday events and Google events with the 08:00 alarm get the date
            // part only.
            if (!(event.isHolidayEvent || event.isBirthdayEvent || isDefaultAlarmGoogleEvent)) {

                // alarm_time takes precedence over event_time. If both are null, no time is
                // appended.
                var time = event.alarm_time
                if(time == null)
                    time = event.event_time

                time?.let { time ->
                    result +=" " + FormatUtils.getFormattedTime(time, context)
                }
            }

            return result
        }

        /**
         * Holds a fixed month name for each Month constant, used only when the country code is
         * "ru".
         */
        private fun getCorrectRuMonthName(month: Month): String {
            return when (month) {
                Month.JANUARY -> "январь"
                Month.FEBRUARY -> "февраль"
                Month.MARCH -> "март"
                Month.APRIL -> "апрель"
                Month.MAY -> "май"
                Month.JUNE -> "июнь"
                Month.JULY -> "июль"
                Month.AUGUST -> "август"
                Month.SEPTEMBER -> "сентябрь"
                Month.OCTOBER -> "октябрь"
                Month.NOVEMBER -> "ноябрь"
                Month.DECEMBER -> "декабрь"
                else -> {
                    month.getDisplayName(TextStyle.FULL, Constants.currentCountry)
                }
            }

        }
    }
}
