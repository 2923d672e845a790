/*
 * Schedules widget refreshes without running the service itself, since both entry points are
 * companion functions. startService queues the alarm-scheduling work and then asks CalendarWidget
 * to redraw. startWidgetUpdateAlarm arms one wake-up broadcast at the next local midnight that
 * carries the widget update action and every current widget id.
 */
package com.telrinor.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.telrinor.widget.CalendarWidget
import java.util.Date
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

class AlarmSchedulerService: Service() {

    companion object {
        const val TAG = "AlarmSchedulerService"

        /**
         * The import services call this after each insert or delete, so the alarm work is queued
         * before the widget is told its data changed.
         */
        fun startService(context: Context) {
            ScheduleAlarmsWorker.enqueueAlarmScheduleRequest(context)
            Log.d("BootReceiver", "update widget")
            CalendarWidget.notifyWidgetDataChanged(context)
        }

        fun startWidgetUpdateAlarm(context: Context) {
            Log.d("BootReceiver", "startWidgetUpdateAlarm")
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, CalendarWidget::class.java))
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            val intent = Intent(context, CalendarWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            // The fixed request code 888 with FLAG_UPDATE_CURRENT returns the same PendingIntent
            // on every call and refreshes its widget ids, so the cancel below removes any earlier
            // alarm and at most one stays armed.
            val alarmUp = PendingIntent.getBroadcast(context, 888, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            alarmManager?.let {
                // Next midnight, when the widget's day changes
                val alarmTimeAt = LocalDateTime.now()
                    .plusDays(1)
                    .withHour(0).withMinute(0).withSecond(0)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                it.cancel(alarmUp)
                try {
                    // Before KitKat, set fires at the given time; from KitKat on it may be
                    // deferred, so setExact keeps the refresh at midnight. A thrown exception is
                    // only printed, and because the cancel already ran, no alarm is left.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                       it.set(AlarmManager.RTC_WAKEUP, alarmTimeAt, alarmUp)
                    } else {
                        it.setExact(AlarmManager.RTC_WAKEUP, alarmTimeAt, alarmUp)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Log.d("BootReceiver", "Widget update set to ${Date(alarmTimeAt)}")
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        TODO("not implemented")
    }
}
