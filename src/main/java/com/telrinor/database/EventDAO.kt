/*
 * Defines the Room DAO for the EVENT table. Through DBConverters, LocalDate arguments reach SQL as
 * UTC-midnight milliseconds and LocalTime arguments as HH:mm text, so date equality matches rows
 * stored the same way. The LiveData methods re-run when EVENT changes, while the others run at
 * once on the calling thread.
 */
package com.telrinor.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime

@Dao
interface EventDAO {
    /**
     * REPLACE deletes any row with the same event_id before inserting; the return value is the new
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(eventEntity: EventEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(eventsList: List<EventEntity>)

    @Update
    fun update(event: EventEntity)

    @Update
    fun updateAll(events: List<EventEntity>)


    /**
     * Only events lying wholly inside the range match; one that starts before from or ends after
     * to is left out.
     */
    @Query("SELECT * FROM EVENT WHERE start_date >= :from AND end_date <= :to;")
    fun getAllForPeriod(from: LocalDate, to: LocalDate): LiveData<List<EventEntity>>
    @Query("SELECT * FROM EVENT WHERE start_date >= :from AND end_date <= :to;")
    fun getAllForPeriodSync(from: LocalDate, to: LocalDate): List<EventEntity>

    /**
     * event_time is text compared as text; it is stored as zero-padded "HH:mm", so ordering and the
     * > test follow clock order.
     */
    @Query("SELECT * FROM EVENT WHERE (start_date = :today) AND (event_time is null OR event_time = '0' OR event_time > :nowTime) ORDER BY event_time LIMIT 1;")
    fun getNearestEvent(nowTime: LocalTime, today: LocalDate): List<EventEntity>

    /**
     * Matches events that start or end today, but not ones spanning it from an earlier day to a
     * later one.
     */
    @Query("SELECT * FROM EVENT WHERE (start_date = :today OR end_date = :today);")
    fun getAllForTodaySync(today: LocalDate): List<EventEntity>

    @Query("SELECT * FROM EVENT WHERE (start_date = :startDate OR end_date = :endDate OR start_date BETWEEN :startDate AND :endDate OR end_date BETWEEN :startDate AND :endDate) AND admin_event = true AND (event_time = :eventTime);")
    fun getSameHolidayFor(startDate: LocalDate, endDate: LocalDate, eventTime: LocalTime): List<EventEntity>

    @get:Query("SELECT * FROM EVENT")
    val all: LiveData<List<EventEntity>>

    @Query("SELECT * FROM EVENT WHERE (is_user_event = true)")
    fun getAllUserEvents(): List<EventEntity>

    @Query("SELECT * FROM EVENT WHERE (is_user_event = true)")
    fun getUserEvent(): LiveData<List<EventEntity>>

    @Query("SELECT * FROM EVENT WHERE repeat_event_id = :repeatEventId;")
    fun getAllRecurringEventsBy(repeatEventId: String): List<EventEntity>
    @Query("DELETE FROM EVENT WHERE repeat_event_id = :repeatEventId;")
    fun deleteAllRecurringEventsBy(repeatEventId: String)

    @Query("SELECT * FROM EVENT WHERE (event_id = :id);")
    fun getEventById(id: Long): List<EventEntity>

    @Delete
    fun deleteSingleEvent(event: EventEntity)

    @Query("DELETE FROM EVENT WHERE (admin_event = true);")
    fun deleteAllHolidays()

    @Query("DELETE FROM EVENT WHERE (google_event_id is not null);")
    fun deleteAllGoogleCalendarEvents()

    @Query("DELETE FROM EVENT WHERE (birthday_event_id is not null);")
    fun deleteAllGoogleBirthdayEvents()
}
