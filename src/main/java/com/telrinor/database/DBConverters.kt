/*
 * Converts between the java.time backport types and the column values Room stores: LocalTime as
 * text and LocalDate as epoch milliseconds at UTC midnight. Each pair is meant to round-trip, and
 * every converter passes null through unchanged.
 */
package com.telrinor.database

import androidx.room.TypeConverter

import java.util.Locale

import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

class DBConverters {

    @TypeConverter
    fun localTimeFromTimestamp(string: String?): LocalTime? {
        if(string == null){
            return null
        }

        val template:String
        // Upper-casing lets lowercase markers parse too, so "8:05 pm" becomes "8:05 PM" and is
        // read with "h:m a" as 20:05. Text without a marker, like "20:5", uses "H:m", and
        // unparseable text throws.
        val upperText = string.uppercase(Locale.US)
        template = if(upperText.endsWith("AM", true) || upperText.endsWith("PM", true)){
            "h:m a"
        }else{
            "H:m"
        }

        val format = DateTimeFormatter.ofPattern(template, Locale.US)
        return LocalTime.parse(upperText, format)
    }

    @TypeConverter
    fun timestampFromLocalTime(time: LocalTime?): String? {
        if(time == null)
            return null

        // Always writes the zero-padded 24-hour form, e.g. 20:05 becomes "20:05", which "H:m" reads
        // back and whose text order is clock order.
        return time.format(DateTimeFormatter.ofPattern("HH:mm", Locale.US))
    }

    @TypeConverter
    fun localDateFromTimestamp(timestamp: Long?): LocalDate? {
        if(timestamp == null)
            return null

        // The date is read in UTC, so any millisecond within a UTC day gives that day, not only
        // its midnight.
        val zoneId = ZoneId.of("UTC+0")
        val instant: Instant = Instant.ofEpochMilli(timestamp)
        val dateTime = LocalDateTime.ofInstant(instant, zoneId)
        val zdt = ZonedDateTime.of(dateTime, zoneId)

        return LocalDate.of(zdt.year, zdt.monthValue, zdt.dayOfMonth)
    }

    @TypeConverter
    fun timestampFromLocalDate(date: LocalDate?): Long? {
        if(date == null)
            return null

        val zoneId = ZoneId.of("UTC+0")
        val zdt = ZonedDateTime.of(date, LocalTime.of(0, 0, 0, 0), zoneId)
        return zdt.toInstant().toEpochMilli()
    }
}
