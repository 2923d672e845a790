package com.telrinor.database

import android.database.sqlite.SQLiteDatabase
import com.telrinor.AddEventListener
import com.telrinor.MainActivity
import com.telrinor.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId

/** The event database (AppDatabase_Impl) as the app writes, reads and upgrades it. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    /**
     * Singletons are reset so each test reaches the database through a new DBHelper instance.
     */
    @Before
    fun setUp() = TestSupport.resetSingletons()

    /** Events added from the main screen are read back by the screens' queries, and its LiveData follows. */
    @Test
    fun eventsAddedOnMainScreenAreReadBackAndObserved() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val today = LocalDate.now()
        // Both fields are filled asynchronously after setup, so the test waits for them before
        // checking the empty start.
        assertTrue(TestSupport.waitFor { activity.mDataMap != null && activity.mEditEventsMenuItem != null })
        assertNull(activity.mDataMap!![today])
        assertFalse(activity.mEditEventsMenuItem!!.isVisible)

        // The last argument 0 gives a single event; Gym's 1 gives the weekly series checked below.
        val single = EventEntity.getUserManualEventFrom("Dentist", today, null, LocalTime.of(20, 5), null, 0)
        val weekly = EventEntity.getUserManualEventFrom("Gym", today, null, LocalTime.of(7, 30), LocalTime.of(7, 0), 1)
        AddEventListener(activity).onSubmit(single)
        AddEventListener(activity).onSubmit(weekly)

        // The month LiveData observed by MainActivity (EventsObserver) and the user-events one (edit menu).
        assertTrue(TestSupport.waitFor { activity.mDataMap!![today]?.size == 2 })
        assertTrue(TestSupport.waitFor { activity.mEditEventsMenuItem!!.isVisible })

        val month = activity.vmEvents!!.getAllEventsForCurrentMonth()!!
        // Gym dates in today's month: today and the following five weeks. On the 10th of a 31-day
        // month, the 10th, 17th, 24th and 31st give 4, so the month holds 5 events with Dentist.
        val weeksInMonth = (0..5).count { today.plusWeeks(it.toLong()).month == today.month }
        assertEquals(1 + weeksInMonth, month.size)
        val dentist = month.single { it.title == "Dentist" }
        assertTrue(dentist.event_id!! > 0)
        assertEquals(listOf(today, today, LocalTime.of(20, 5), null, 0, null, true, false),
            listOf(dentist.start_date, dentist.end_date, dentist.event_time, dentist.alarm_time,
                dentist.alarm_repeat_position, dentist.repeat_event_id, dentist.is_user_event, dentist.admin_event))

        val dao = DBHelper.getInstance(activity)!!.db.eventDAO()
        assertEquals(dentist, dao.getEventById(dentist.event_id!!).single())
        val series = dao.getAllRecurringEventsBy(weekly.repeat_event_id!!)
        // A weekly series is 52 rows, one per week from today, each lasting one day.
        assertEquals((0L..51L).map { today.plusWeeks(it) }, series.map { it.start_date })
        assertTrue(series.all { it.title == "Gym" && it.end_date == it.start_date && it.alarm_time == LocalTime.of(7, 0) })
        // The 52 series rows and Dentist all have distinct ids.
        assertEquals(53, series.map { it.event_id }.plus(dentist.event_id).toSet().size)
        assertEquals(53, dao.getAllUserEvents().size)
    }

    /** A version 6 file opens at version 7 through DBHelper, its rows copied as copyEventTable says. */
    @Test
    fun version6FileIsMigratedByCopyEventTable() {
        val ctx = RuntimeEnvironment.getApplication()
        val day = LocalDate.now().minusDays(3)
        // Version 6 stored the moment in the device zone; 10:00 local on [day].
        val millis = day.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // This is the file DBHelper opens; because it exists at version 6, Room migrates it rather
        // than creating a new one.
        val file = ctx.getDatabasePath("event_store.s3db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            // Version 1's table and the columns MIGRATION_1_2 .. MIGRATION_5_6 add. The first copied row's NULL birthday
            // id must not hide the later rows' ids.
            execSQL("CREATE TABLE `EVENT` (`event_id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT, `start_date` INTEGER, `end_date` INTEGER, `admin_event` INTEGER NOT NULL)")
            for (column in listOf("alarm_time TEXT", "alarm_repeat_position INTEGER NOT NULL DEFAULT 0",
                    "google_event_id INTEGER", "google_reminder_id INTEGER", "is_original_event INTEGER NOT NULL DEFAULT 1",
                    "repeat_event_id TEXT DEFAULT ' '", "event_time TEXT DEFAULT '00:00 AM'",
                    "birthday_event_id TEXT DEFAULT ' '", "birthday_reminder_id TEXT DEFAULT ' '",
                    "is_user_event INTEGER NOT NULL DEFAULT 0")) execSQL("ALTER TABLE EVENT ADD COLUMN $column")
            val insert = "INSERT INTO EVENT (title, start_date, end_date, admin_event, event_time, alarm_time, " +
                "google_event_id, google_reminder_id, repeat_event_id, birthday_event_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            // Each row tests a migration rule: an admin holiday, a 24-hour time with a blank alarm
            // and zero ids, unpadded 12-hour times, and a NULL event time.
            execSQL(insert, arrayOf<Any?>("Holiday", millis, millis, 1, "0:0 AM", null, null, null, " ", " "))
            execSQL(insert, arrayOf<Any?>("24h", millis, millis, 0, "20:15", "", 0, 0, " ", null))
            execSQL(insert, arrayOf<Any?>("Alarm", millis, millis, 0, "8:5 PM", "7:30 AM", null, null, "r1", "0"))
            execSQL(insert, arrayOf<Any?>("Google", millis, millis, 0, null, "0", 7, 3, " ", "12"))
            // This sets the SQLite user_version, which the opener reads as the file's schema
            // version.
            version = 6
            close()
        }

        val db = DBHelper.getInstance(ctx)!!.db
        val rows = db.eventDAO().getAllForPeriodSync(day, day.plusDays(1)).sortedBy { it.event_id }
        // Opening through Room must have raised the file to version 7.
        assertEquals(7, db.openHelper.readableDatabase.version)
        // Holidays are dropped; the rest get fresh ids and UTC-midnight dates of the same local day.
        assertEquals(listOf("24h", "Alarm", "Google"), rows.map { it.title })
        assertTrue(rows.all { it.start_date == day && it.end_date == day && it.is_original_event && !it.admin_event })
        db.openHelper.readableDatabase.query("SELECT event_time, alarm_time FROM EVENT ORDER BY event_id").use {
            // Times are rewritten as zero-padded "HH:mm", blank ones as 08:00; a set alarm replaces the event time.
            val stored = generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toList()
            // For example, "8:5 PM" with alarm "7:30 AM" becomes 07:30 for both, and the NULL
            // event time becomes 08:00.
            assertEquals(listOf("20:15" to null, "07:30" to "07:30", "08:00" to null), stored)
        }
        // The new ids follow insertion order, so the rows destructure as 24h, Alarm, Google.
        val (plain, alarm, google) = rows
        // Zero ids become NULL; a row linked to nothing becomes a user event.
        assertEquals(listOf(null, null, null, null, null, true),
            listOf(plain.google_event_id, plain.google_reminder_id, plain.birthday_event_id, plain.repeat_event_id,
                plain.alarm_time, plain.is_user_event))
        assertEquals(listOf(LocalTime.of(7, 30), LocalTime.of(7, 30), "r1", null, true),
            listOf(alarm.event_time, alarm.alarm_time, alarm.repeat_event_id, alarm.birthday_event_id, alarm.is_user_event))
        // Non-zero ids 7 and 3 are kept, birthday id "12" reads as 12, and the " " repeat id
        // becomes null.
        assertEquals(listOf(7, 3, 12, null, null, false),
            listOf(google.google_event_id, google.google_reminder_id, google.birthday_event_id,
                google.birthday_reminder_id, google.repeat_event_id, google.is_user_event))
        // Only 24h and Alarm count as user events, since Google is linked to a Google event.
        assertEquals(2, db.eventDAO().getAllUserEvents().size)
    }
}
