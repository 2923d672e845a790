/*
 * Owns the single Room instance of AppDatabase and the migrations that bring a stored database
 * from any schema version from 1 to 6 up to 7. Migrations 1→2 through 5→6 each add columns to
 * EVENT with ALTER TABLE. Migration 6→7 deletes admin rows and builds EVENT_NEW with the final
 * column types. It then copies each remaining row into EVENT_NEW through copyEventTable, which
 * cleans ids, dates and time text with correctTimestampIfNeeded and toUtcMidnightMillis, before
 * dropping the old table and renaming the new one. Callers reach the DAO through
 * getInstance(context) and then db.
 */
package com.telrinor.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import java.util.Locale

import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

class DBHelper private constructor(context: Context) {
    companion object {
        const val TAG = "DBHelper"

        private var mInstance: DBHelper? = null

        /**
         * Builds the helper on the first call and returns that same one afterwards, ignoring the
         * context passed on later calls. The result is never null once this returns, though the
         * type allows it.
         */
        fun getInstance(context: Context): DBHelper? {
            if (mInstance == null) {
                mInstance = DBHelper(context)
            }
            return mInstance
        }
    }

    /**
     * Adds alarm_time with no default, so existing rows get NULL there. It adds
     * alarm_repeat_position with 0 so that a NOT NULL column can be added to a table that already
     * has rows.
     */
    private val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            Log.d(TAG, "MIGRATION_1_2 -> migrate")
            database.beginTransaction()
            database.execSQL("ALTER TABLE EVENT ADD COLUMN alarm_time TEXT;")
            /*alarm_repeat_position*/
            database.execSQL("ALTER TABLE EVENT ADD COLUMN alarm_repeat_position INTEGER NOT NULL DEFAULT 0;")
            database.setTransactionSuccessful()
            database.endTransaction()
        }
    }

    /**
     * google_event_id and google_reminder_id start as NULL on old rows. is_original_event defaults
     * to 1, so every row that existed before counts as an original.
     */
    private val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            Log.d(TAG, "MIGRATION_2_3 -> migrate")
            database.beginTransaction()
            /*google_event_id and google_reminder_id*/
            database.execSQL("ALTER TABLE EVENT ADD COLUMN google_event_id INTEGER;")
            database.execSQL("ALTER TABLE EVENT ADD COLUMN google_reminder_id INTEGER;")
            /*is_original_event if original then 1*/
            database.execSQL("ALTER TABLE EVENT ADD COLUMN is_original_event INTEGER NOT NULL DEFAULT 1;")
            database.setTransactionSuccessful()
            database.endTransaction()
        }
    }

    /**
     * Old rows get a single space in repeat_event_id; copyEventTable later treats that blank value
     * as no id and leaves the column NULL.
     */
    private val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            Log.d(TAG, "MIGRATION_3_4 -> migrate")
            database.beginTransaction()
            /*repeat_event_id all repeat events has save id*/
            database.execSQL("ALTER TABLE EVENT ADD COLUMN repeat_event_id TEXT DEFAULT ' ';")
            database.setTransactionSuccessful()
            database.endTransaction()
        }
    }

    /**
     * event_time defaults to '00:00 AM' and both birthday ids are created as TEXT holding a space.
     * Migration 6→7 turns these into HH:mm text and INTEGER ids.
     */
    private val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            Log.d(TAG, "MIGRATION_4_5 -> migrate")
            db.beginTransaction()
            /*event_time alarm time of event*/
            db.execSQL("ALTER TABLE EVENT ADD COLUMN event_time TEXT DEFAULT '00:00 AM';")
            /*Google Calendar*/
            db.execSQL("ALTER TABLE EVENT ADD COLUMN birthday_event_id TEXT DEFAULT ' ';")
            db.execSQL("ALTER TABLE EVENT ADD COLUMN birthday_reminder_id TEXT DEFAULT ' ';")
            db.setTransactionSuccessful()
            db.endTransaction()
        }
    }

    /**
     * Every existing row starts with is_user_event 0; copyEventTable later sets it to 1 for rows
     * that are neither admin, Google nor birthday events.
     */
    private val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(db: SupportSQLiteDatabase) {
            Log.d(TAG, "MIGRATION_5_6 -> migrate")
            db.beginTransaction()
            /*is_user_event if it is user_event*/
            db.execSQL("ALTER TABLE EVENT ADD COLUMN is_user_event INTEGER NOT NULL DEFAULT 0;")
            db.setTransactionSuccessful()
            db.endTransaction()
        }
    }

    /**
     * Reads every row of the old EVENT table and inserts a rewritten copy into EVENT_NEW, which
     * must already exist. event_id is not put into the values, so copied rows receive fresh ids
     * from AUTOINCREMENT. Zero Google and birthday ids become NULL, blank repeat ids are left out,
     * dates move to UTC midnight, and times are rewritten as zero-padded HH:mm.
     */
    private fun copyEventTable(db: SupportSQLiteDatabase) {
        val timeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
        val cursor: Cursor? = db.query("SELECT * FROM EVENT")
        // use closes the cursor even if a row throws. With an empty table moveToFirst is false and
        // nothing is copied.
        cursor?.use { it.apply {
            if(moveToFirst()){
                val columnEventId = getColumnIndex("event_id")
                val columnTitle = getColumnIndex("title")
                val columnStartDate = getColumnIndex("start_date")
                val columnEndDate = getColumnIndex("end_date")
                val columnAdminEvent = getColumnIndex("admin_event")
                val columnEventTime = getColumnIndex("event_time")
                val columnAlarmTime = getColumnIndex("alarm_time")
                val columnAlarmRepeatPosition = getColumnIndex("alarm_repeat_position")
                val columnGoogleEventId = getColumnIndex("google_event_id")
                val columnGoogleReminderId = getColumnIndex("google_reminder_id")
                val columnIsOriginalEvent = getColumnIndex("is_original_event")
                val columnRepeatEventId = getColumnIndex("repeat_event_id")
                // The type of these id columns is read for each row, because earlier versions
                // created them as TEXT while the new table uses INTEGER, and a row may hold NULL.
                val columnBirthdayEventId = getColumnIndex("birthday_event_id")
                val columnBirthdayReminderId = getColumnIndex("birthday_reminder_id")
                val columnIsUserEvent = getColumnIndex("is_user_event")


                do{
                    val cv: ContentValues = ContentValues()

                    getLong(columnEventId)

                    // A NULL title is kept as null here and written as an empty string below.
                    var title: String? = null
                    if(!isNull(columnTitle)){
                        title = getString(columnTitle)
                    }

                    var startDateMillis: Long? = null
                    startDateMillis = getLong(columnStartDate)
                    // The stored milliseconds are read in the device's zone and replaced by UTC
                    // midnight of that local day, the form DBConverters reads and writes.
                    val startDate = toUtcMidnightMillis(startDateMillis)

                    var endDateMillis: Long? = null
                    endDateMillis = getLong(columnEndDate)
                    val endDate = toUtcMidnightMillis(endDateMillis)

                    var adminEvent: Int? = null
                    adminEvent = getInt(columnAdminEvent)

                    var eventTime: String? = null
                    if(!isNull(columnEventTime)) {
                        eventTime = getString(columnEventTime)
                    }

                    var alarmTime: String? = null
                    if(!isNull(columnAlarmTime)) {
                        alarmTime = getString(columnAlarmTime)
                    }

                    var alarmRepeatPosition: Int? = null
                    alarmRepeatPosition = getInt(columnAlarmRepeatPosition)

                    // A zero Google id is treated like a missing one, so the column stays NULL and
                    // the "is not null" tests in EventDAO skip the row.
                    var googleEventId: Int? = null
                    if(!isNull(columnGoogleEventId)) {
                        googleEventId = getInt(columnGoogleEventId)
                        if (googleEventId == 0) {
                            googleEventId = null
                        }
                    }

                    var googleReminderId: Int? = null
                    if(!isNull(columnGoogleReminderId)) {
                        googleReminderId = getInt(columnGoogleReminderId)
                        if (googleReminderId == 0) {
                            googleReminderId = null
                        }
                    }

                    var isOriginalEvent: Int? = null
                    isOriginalEvent = getInt(columnIsOriginalEvent)

                    var repeatEventId: String? = null
                    if(!isNull(columnRepeatEventId)) {
                        repeatEventId = getString(columnRepeatEventId)
                    }

                    var isUserEvent: Int? = null
                    isUserEvent = getInt(columnIsUserEvent)

                    // Text such as " 12 " is trimmed and parsed to 12. The " " default or
                    // non-numeric text gives null, as does a NULL cell, which matches neither
                    // branch.
                    var birthdayEventId: Int? = null
                    when(getType(columnBirthdayEventId)) {
                        Cursor.FIELD_TYPE_INTEGER -> {
                            birthdayEventId = getInt(columnBirthdayEventId)
                        }
                        Cursor.FIELD_TYPE_STRING -> {
                            val strBirthdayEventId = if(!isNull(columnBirthdayEventId)) {getString(columnBirthdayEventId)} else null
                            if(strBirthdayEventId != null) {
                                try {
                                    birthdayEventId = strBirthdayEventId.trim().toIntOrNull()
                                }catch (e: Exception){
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                    // Zero is then dropped to null, the same as for the Google ids.
                    if(birthdayEventId != null && birthdayEventId == 0){
                        birthdayEventId = null
                    }

                    var birthdayReminderId: Int? = null
                    when(getType(columnBirthdayReminderId)) {
                        Cursor.FIELD_TYPE_INTEGER -> {
                            birthdayReminderId = getInt(columnBirthdayReminderId)
                        }
                        Cursor.FIELD_TYPE_STRING -> {
                            val strBirthdayReminderId = if(!isNull(columnBirthdayReminderId)) {getString(columnBirthdayReminderId)} else null
                            if(strBirthdayReminderId != null) {
                                try {
                                    birthdayReminderId = strBirthdayReminderId.trim().toIntOrNull()
                                }catch (e: Exception){
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                    if(birthdayReminderId != null && birthdayReminderId == 0){
                        birthdayReminderId = null
                    }

                    // A row with no admin flag and neither a birthday nor a Google event id is
                    // marked as a user event, and rows already flagged 1 keep it. For example,
                    // admin 0, google_event_id 0 (now null) and a blank birthday id give
                    // is_user_event 1.
                    if(isUserEvent == 0 && adminEvent == 0 && birthdayEventId == null && googleEventId == null){
                        /*It's user event*/
                        isUserEvent = 1
                    }

                    // Nullable ids and repeat_event_id are only put when present, so EVENT_NEW
                    // leaves them NULL otherwise.
                    cv.put("title", title ?: "")
                    cv.put("start_date", startDate)
                    cv.put("end_date", endDate)
                    cv.put("admin_event", adminEvent)
                    cv.put("alarm_repeat_position", alarmRepeatPosition)
                    if(googleEventId != null){
                        cv.put("google_event_id", googleEventId)
                    }
                    if(googleReminderId != null){
                        cv.put("google_reminder_id", googleReminderId)
                    }
                    cv.put("is_original_event", isOriginalEvent)
                    if(repeatEventId != null && repeatEventId.trim().isNotBlank()){
                        cv.put("repeat_event_id", repeatEventId)
                    }
                    cv.put("is_user_event", isUserEvent)
                    if(birthdayEventId != null){
                        cv.put("birthday_event_id", birthdayEventId)
                    }
                    if(birthdayReminderId != null){
                        cv.put("birthday_reminder_id", birthdayReminderId)
                    }

                    // Empty or missing times become "08:00"; others are rewritten into the "HH:mm"
                    // form.
                    val correctTimeFormatIfNeeded: (time: String?) -> String = { time ->
                        if(time != null && time.trim() != ""){
                            val timeCorrected = correctTimestampIfNeeded(time)
                            if(time != timeCorrected){
                                Log.d(TAG, "Corrected time: $time -> $timeCorrected")
                            }
                            timeCorrected
                        }else{
                            val timeDefault = LocalTime.of(8, 0, 0).format(timeFormat)
                            Log.d(TAG, "Corrected time: null -> $timeDefault")
                            timeDefault
                        }
                    }

                    val correctedEventTime = correctTimeFormatIfNeeded(eventTime)
                    var correctedAlarmTime: String? = null
                    // An alarm of "0" or blank counts as none. A usable alarm is normalised,
                    // stored in alarm_time and also overrides event_time: alarm "7:00 PM" with
                    // event "9:00" writes "19:00" to both columns.
                    if(alarmTime != null && alarmTime.trim() != "" && alarmTime.trim() != "0"){
                        correctedAlarmTime = correctTimeFormatIfNeeded(alarmTime)
                        cv.put("alarm_time", correctedAlarmTime)
                    }

                    if(correctedAlarmTime != null) {
                        cv.put("event_time", correctedAlarmTime)
                    }else{
                        cv.put("event_time", correctedEventTime)
                    }

                    /*Insert to new table*/
                    db.insert("EVENT_NEW", SQLiteDatabase.CONFLICT_REPLACE, cv)
                }while(moveToNext())
            }
        } }
    }

    /**
     * Checks for an AM or PM suffix in any letter case.
     */
    private fun hasAmPm(time: String): Boolean{
        return time.endsWith("AM", true) || time.endsWith("PM", true)
    }

    /**
     * Rewrites a time from the forms seen in old rows into zero-padded 24-hour HH:mm: "7:5 PM"
     * gives "19:05" and "9:30" gives "09:30". If a value with an AM/PM marker cannot be parsed, it
     * is returned unchanged.
     */
    private fun correctTimestampIfNeeded(time: String): String{
        // A value without a colon, for example "8", gets the 08:00 default.
        val timeParts = time.trim().split(":")
        if(timeParts.size > 1){
            return if(hasAmPm(time)){
                if(timeParts.isNotEmpty()){
                    try {
                        val hours = timeParts[0].toInt()
                        // Handles mixed forms such as "20:15 PM": the marker is dropped and the
                        // hour read as 24-hour, giving "20:15".
                        if(hours > 12){
                            val timeValue = time.replace("AM", "", true).replace("PM", "", true).trim()
                            val dateFormat = DateTimeFormatter.ofPattern("H:m", Locale.US)
                            val timeNew = LocalTime.parse(timeValue, dateFormat)
                            val timeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
                            timeNew.format(timeFormat)
                        }else {
                            val dateFormat = DateTimeFormatter.ofPattern("h:m a", Locale.US)
                            val timeNew = LocalTime.parse(time, dateFormat)
                            val timeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
                            timeNew.format(timeFormat)
                        }
                    }catch (e: Exception){
                        time
                    }
                }else{
                    time
                }
            }else{
                val dateFormat = DateTimeFormatter.ofPattern("H:m", Locale.US)
                // A 24-hour value like "20:5" becomes "20:05"; a parse failure here is not
                // caught and aborts the migration.
                val timeNew = LocalTime.parse(time, dateFormat)
                val timeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
                timeNew.format(timeFormat)
            }
        }else{
            val format = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
            return LocalTime.of(8, 0, 0).format(format)
        }
    }

    /**
     * Takes the calendar day the milliseconds fall on in the device's default zone and returns
     * midnight of that day in UTC. In a UTC+2 zone, an instant at 23:00 UTC is already 01:00 on
     * the next local day, so the result is UTC midnight of that next day.
     */
    private fun toUtcMidnightMillis(timestamp: Long): Long{
        val zoneId = ZoneId.systemDefault()
        val instant: Instant = Instant.ofEpochMilli(timestamp)
        val dateTime = LocalDateTime.ofInstant(instant, zoneId)
        val zdt = ZonedDateTime.of(dateTime, zoneId)

        val localDate = LocalDate.of(zdt.year, zdt.monthValue, zdt.dayOfMonth)
        return ZonedDateTime.of(localDate, LocalTime.of(0, 0, 0), ZoneId.of("UTC+0")).toInstant().toEpochMilli()
    }

    /**
     * The steps must run in this order: admin rows are deleted first so they are not copied,
     * EVENT_NEW must exist before copyEventTable inserts into it, and EVENT can only be dropped
     * once the copy has finished. Room then checks the renamed table against EventEntity's schema,
     * so the column list here has to match that entity.
     */
    private val MIGRATION_6_7 = object : Migration(6, 7) {
        override fun migrate(db: SupportSQLiteDatabase) {
            Log.d(TAG, "MIGRATION_6_7 -> migrate")
            /*delete all previous admin events*/
            db.execSQL("DELETE FROM EVENT WHERE admin_event = 1;")

            db.execSQL("CREATE TABLE `EVENT_NEW` (`event_id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT, `start_date` INTEGER, " +
                    "`end_date` INTEGER, `admin_event` INTEGER NOT NULL, `event_time` TEXT, `alarm_time` TEXT, " +
                    "`alarm_repeat_position` INTEGER NOT NULL, `google_event_id` INTEGER, `google_reminder_id` INTEGER, " +
                    "`birthday_event_id` INTEGER, `birthday_reminder_id` INTEGER, `is_original_event` INTEGER NOT NULL DEFAULT 1, " +
                    "`repeat_event_id` TEXT, `is_user_event` INTEGER NOT NULL DEFAULT 0)")
            /*See in old EVENT table. Add to EVENT_NEW table changing what need and then rename EVENT_NEW to EVENT*/
            copyEventTable(db)
            db.execSQL("DROP TABLE IF EXISTS " + "EVENT")
            db.execSQL("ALTER TABLE " + "EVENT_NEW" + " RENAME TO " + "EVENT")
        }
    }

    /**
     * Declared after the migration properties because Kotlin initialises properties in declaration
     * order, so each migration object already exists here. Room opens event_store.s3db on first
     * use and runs the chain of migrations from its stored version up to 7. allowMainThreadQueries
     * lets the DAO's non-LiveData methods run on the main thread without Room throwing.
     */
    private var mDatabase: AppDatabase = Room.databaseBuilder(context, AppDatabase::class.java, "event_store.s3db")
        .allowMainThreadQueries()
        .addMigrations(
            MIGRATION_1_2, MIGRATION_2_3,
            MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
            MIGRATION_6_7
        )
        .build()

    /**
     * Gives read-only access to the built database; callers get the DAO with db.eventDAO().
     */
    val db: AppDatabase get() = mDatabase

}
