/*
 * Finds the earliest upcoming alarm moment among the events the DAO returns for the current date
 * and time, and sets exact, wake-from-idle AlarmManager alarms for the events due at that moment.
 * doWork groups events by the moment that getAlarmDateTime computes, using a TreeMap so that the
 * first entry is the earliest. It sends user events to the alarm-screen launch and other events to
 * a plain notification. Below Android O, each user event also gets a notification one second
 * later. Each scheduling method builds a PendingIntent, skips moments that are not in the future,
 * and converts local time to epoch milliseconds with getAlarmTimestamp.
 */
package com.telrinor.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.AlarmManagerCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.telrinor.activity.AlarmDialogActivity
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import com.telrinor.util.AlarmNotificationService
import com.telrinor.util.AudioAlarmService

import java.util.Date
import java.util.TreeMap

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId

class ScheduleAlarmsWorker(private val mContext: Context, workerParams: WorkerParameters) :
    Worker(mContext, workerParams) {

    override fun doWork(): Result {

        Log.d("threads", "ScheduleAlarmsWorker::doWork")

        val dbHelper = DBHelper.getInstance(mContext)
        val eventDAO = dbHelper?.db?.eventDAO()

        // If DBHelper, its db or the DAO is null, the safe calls make this null and the worker
        // only logs "No events found".
        val nearestOnes = eventDAO?.getNearestEvent(LocalTime.now(), LocalDate.now())

        if (nearestOnes != null) {

            // A TreeMap keeps its keys in ascending order, so firstEntry is the earliest alarm
            // moment. Events that share one moment are kept together in one list.
            val sortedMap: TreeMap<LocalDateTime, ArrayList<EventEntity>> = TreeMap()

            for (event: EventEntity in nearestOnes) {
                val startDate = event.start_date
                val endDate = event.end_date
                val alarmTime = event.alarm_time

                // An event that lacks any of the three fields is skipped, because no alarm moment
                // can be computed for it.
                if (startDate != null && endDate != null && alarmTime != null) {

                    val alarmDateTime = getAlarmDateTime(startDate,endDate,alarmTime)

                    if (alarmDateTime != null) {

                        // For example, two events that both resolve to tomorrow 08:00 end up in
                        // one list under that single key.
                        if (sortedMap.containsKey(alarmDateTime)) sortedMap[alarmDateTime]!!.add(event) else {
                            sortedMap[alarmDateTime] = ArrayList()
                            sortedMap[alarmDateTime]?.add(event)
                        }
                    }
                }
            }

            if (sortedMap.isNotEmpty()) {
                // Every alarm-screen launch uses the request code RC_ALARM, so only the first user
                // event at this moment triggers one. A second launch would cancel and replace the
                // first.
                var alarmScheduled = false

                val firstMapEntry = sortedMap.firstEntry()
                val alarmDateTime = firstMapEntry?.key
                val eventsHere = firstMapEntry?.value

                if (firstMapEntry != null && eventsHere != null && alarmDateTime != null) {
                    for (event in eventsHere) {
                        if (event.isUserEvent) {
                            if (!alarmScheduled) {
                                scheduleAlarmScreenLaunch(mContext, event, alarmDateTime)
                                alarmScheduled = true
                            }

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                scheduleSafeAlarmNotification(mContext, event, alarmDateTime)
                            }

                        } else scheduleNotification(mContext, event, alarmDateTime)
                    }
                }
            }

        } else Log.d(TAG, "No events found")

        Log.d("threads", "ScheduleAlarmsWorker::doWork -> finished")

        // The worker reports success even when nothing was scheduled, so WorkManager never retries
        // it.
        return Result.success()
    }

    /**
     * Sets a notification alarm for one user event, one second after its alarm moment. For
     * example, an alarm at 09:00:00 gives this notification 09:00:01.
     */
    private fun scheduleSafeAlarmNotification(context: Context, event: EventEntity, dateTime: LocalDateTime) {

        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        val alarmIntent = Intent(context, AlarmNotificationService::class.java)

            alarmIntent.putExtra("extraEventTitle", event.title)
            alarmIntent.putExtra("extraIsHolidayEvent", event.isHolidayEvent)
            alarmIntent.putExtra("extraIsImportedEvent", event.isGoogleEvent || event.isBirthdayEvent)
            alarmIntent.putExtra("extraIsUserEvent", event.isUserEvent)
            alarmIntent.action = "useless.action." + event.event_id

        // The action differs per event, so each event gets its own PendingIntent under
        // RC_NOTIFICATION; FLAG_CANCEL_CURRENT replaces only an earlier one for the same event.
        val alarmPendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PendingIntent.getForegroundService(
            context,
            RC_NOTIFICATION,
            alarmIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        ) else PendingIntent.getService(
            context, RC_NOTIFICATION, alarmIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        if (alarmMgr != null) {
            val time = LocalDateTime.now()

            // Moments at or before the current time are logged and dropped. A case that returns a
            // passed time, such as a single-day event whose alarm was earlier today, ends here.
            if (dateTime.isAfter(time)) {

                val timestamp = getAlarmTimestamp(dateTime) + 1000

                // RTC_WAKEUP: wall-clock time that wakes the device, also in Doze.
                AlarmManagerCompat.setExactAndAllowWhileIdle(
                    alarmMgr,
                    AlarmManager.RTC_WAKEUP,
                    timestamp,
                    alarmPendingIntent
                )

                Log.d(ALARM_SCHEDULER_TAG, "Safe alarm notification set to ${Date(timestamp)}")
            } else Log.e(ALARM_SCHEDULER_TAG, "Trying to schedule safe alarm notification in past, skipping...")
        }
    }

    /**
     * Sets a notification alarm for an event that is not a user event, at the exact alarm moment,
     * with the same extras as the backup notification.
     */
    private fun scheduleNotification(context: Context, event: EventEntity, dateTime: LocalDateTime) {

        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        val alarmIntent = Intent(context, AlarmNotificationService::class.java)

            alarmIntent.putExtra("extraEventTitle", event.title)
            alarmIntent.putExtra("extraIsHolidayEvent", event.isHolidayEvent)
            alarmIntent.putExtra("extraIsImportedEvent", event.isGoogleEvent || event.isBirthdayEvent)
            alarmIntent.putExtra("extraIsUserEvent", event.isUserEvent)
            // Extras are not part of PendingIntent matching. This per-event action is therefore
            // what keeps one event's notification from cancelling another's under the shared
            // RC_NOTIFICATION code.
            alarmIntent.action = "useless.action." + event.event_id

        val alarmPendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PendingIntent.getForegroundService(
            context,
            RC_NOTIFICATION,
            alarmIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        ) else PendingIntent.getService(
            context, RC_NOTIFICATION, alarmIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        if (alarmMgr != null) {
            val time = LocalDateTime.now()

            if (dateTime.isAfter(time)) {

                val timestamp = getAlarmTimestamp(dateTime)

                AlarmManagerCompat.setExactAndAllowWhileIdle(
                    alarmMgr,
                    AlarmManager.RTC_WAKEUP,
                    timestamp,
                    alarmPendingIntent
                )

                Log.d(ALARM_SCHEDULER_TAG, "Notification set to ${Date(timestamp)}")
            } else Log.e(ALARM_SCHEDULER_TAG, "Trying to schedule notification in past, skipping...")
        }
    }

    /**
     * Sets the alarm that wakes the user for the earliest user event. The PendingIntent targets a
     * foreground audio service from Android Q on, and AlarmDialogActivity on older versions.
     */
    private fun scheduleAlarmScreenLaunch(context: Context, event: EventEntity, dateTime: LocalDateTime) {

        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?

        val alarmPendingIntent: PendingIntent

        // From Android Q, apps in the background generally cannot start activities, so the alarm
        // goes through a foreground service. If the event has no title, "Alarming" is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            alarmPendingIntent = PendingIntent.getForegroundService(
                context,
                RC_ALARM,
                AudioAlarmService.getAlarmIntent(context, event.title?:"Alarming"),
                PendingIntent.FLAG_CANCEL_CURRENT
            )
        } else {

            val alarmIntent = Intent(context, AlarmDialogActivity::class.java)
                alarmIntent.putExtra("extraEventTitle", event.title)
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                // context. CLEAR_TASK replaces any existing task of that activity.
                alarmIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

            // The fixed RC_ALARM code with FLAG_CANCEL_CURRENT cancels an earlier matching alarm
            // PendingIntent, so only the latest alarm screen stays pending.
            alarmPendingIntent = PendingIntent.getActivity(
                context, RC_ALARM, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
        }

        if (alarmMgr != null) {
            val time = LocalDateTime.now()

            if (dateTime.isAfter(time)) {

                // There is no added offset here, unlike the one-second delay on the backup
                // notification.
                val timestamp = getAlarmTimestamp(dateTime)

                AlarmManagerCompat.setExactAndAllowWhileIdle(
                    alarmMgr,
                    AlarmManager.RTC_WAKEUP,
                    timestamp,
                    alarmPendingIntent
                )

                Log.d(ALARM_SCHEDULER_TAG, "Alarm set to ${Date(timestamp)}")
            } else Log.e(ALARM_SCHEDULER_TAG, "Trying to schedule alarm in past, skipping...")
        }
    }

    // Next alarm moment for an event spanning startDate..endDate, or null if none remains
    private fun getAlarmDateTime(startDate: LocalDate, endDate: LocalDate, alarmTime: LocalTime): LocalDateTime? {

        // The current time and date are read on every call, so each event is compared with a
        // slightly later "now".
        val time = LocalTime.now()
        val date = LocalDate.now()

        return when {

            // A one-day event that falls today gets today's alarm time, even if that time has
            // already passed. The scheduling methods then skip it.
            startDate == date && endDate == date -> LocalDateTime.of(
                startDate.year,
                startDate.monthValue,
                startDate.dayOfMonth,
                alarmTime.hour,
                alarmTime.minute,
                alarmTime.second
            )

            // The event starts today and runs past today. If the alarm time is still ahead, it
            // rings today, otherwise tomorrow. For example, at 10:00 with an alarm at 09:00, the
            // result is tomorrow 09:00.
            startDate == date && endDate.compareTo(date) > 0 -> {

                if (alarmTime.isAfter(time)) LocalDateTime.of(
                    startDate.year,
                    startDate.monthValue,
                    startDate.dayOfMonth,
                    alarmTime.hour,
                    alarmTime.minute,
                    alarmTime.second
                ) else {
                    val newDate = startDate.plusDays(1)
                    LocalDateTime.of(
                        newDate.year,
                        newDate.monthValue,
                        newDate.dayOfMonth,
                        alarmTime.hour,
                        alarmTime.minute,
                        alarmTime.second
                    )
                }
            }

            // The event ends today after starting earlier. Once today's alarm time has passed, no
            // later day is left, so the result is null.
            startDate.compareTo(date) < 0 && endDate == date -> {

                if (alarmTime.isAfter(time)) LocalDateTime.of(
                    endDate.year,
                    endDate.monthValue,
                    endDate.dayOfMonth,
                    alarmTime.hour,
                    alarmTime.minute,
                    alarmTime.second
                ) else null
            }

            // Today is strictly inside the event. For example, at 10:00 with an alarm at 11:00, it
            // rings today at 11:00. With an alarm at 09:00, it rings tomorrow at 09:00.
            startDate.compareTo(date) < 0 && endDate.compareTo(date) > 0 -> {

                if (alarmTime.isAfter(time)) LocalDateTime.of(
                    date.year,
                    date.monthValue,
                    date.dayOfMonth,
                    alarmTime.hour,
                    alarmTime.minute,
                    alarmTime.second
                ) else {
                    val newDate = date.plusDays(1)
                    LocalDateTime.of(
                        newDate.year,
                        newDate.monthValue,
                        newDate.dayOfMonth,
                        alarmTime.hour,
                        alarmTime.minute,
                        alarmTime.second
                    )
                }
            }

            // The event starts in the future, so the alarm rings on its start date. Any remaining
            // case, where the event ended before today, yields null.
            startDate.compareTo(date) > 0 -> LocalDateTime.of(
                startDate.year,
                startDate.monthValue,
                startDate.dayOfMonth,
                alarmTime.hour,
                alarmTime.minute,
                alarmTime.second
            )
            else -> null
        }
    }

    /**
     * Interprets the local date-time in the device's current default zone. A time that falls in a
     * daylight-saving gap is shifted forward by the zone rules.
     */
    private fun getAlarmTimestamp(datetime: LocalDateTime): Long {
        return datetime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    companion object {

        const val TAG = "ScheduleAlarmsWorker"

        /**
         * The two codes differ, so alarm-launch and notification PendingIntents never match each
         * other.
         */
        const val RC_ALARM = 888
        const val RC_NOTIFICATION = 889

        const val ALARM_SCHEDULER_TAG = "ScheduleAlarmsWorker"

        /**
         * Uses a plain enqueue rather than unique work, so each call adds another run. Each run
         * reads the database again and replaces earlier PendingIntents through
         * FLAG_CANCEL_CURRENT.
         */
        fun enqueueAlarmScheduleRequest(context: Context) {

            Log.d("threads", "enqueueAlarmScheduleRequest")

            val instance = WorkManager.getInstance(context)

            val scheduleRequest = OneTimeWorkRequest.Builder(ScheduleAlarmsWorker::class.java)
                .addTag(TAG)
                .build()

            instance.enqueue(scheduleRequest)

        }
    }
}
