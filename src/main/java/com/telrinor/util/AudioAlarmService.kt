package com.telrinor.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

import com.telrinor.R
import com.telrinor.activity.AlarmDialogActivity
import com.telrinor.sync.ScheduleAlarmsWorker

/**
 * From Q the alarm fires this foreground service, which brings up AlarmDialogActivity and stops;
 * the dialog there plays the sound. Its notification stays behind, so when the activity cannot be
 * started from the background its full-screen intent (or a tap) opens the alarm screen instead.
 */
class AudioAlarmService : Service() {

    /**
     * The order matters: channel, notification, startForeground, then the activity, and only then
     * detaching and stopping.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")

        val title = intent?.getStringExtra("extraEventTitle")

        // Opened both directly and through the PendingIntent, so the title must be put on it
        // before either.
        val dialogIntent = Intent(this, AlarmDialogActivity::class.java)
        dialogIntent.putExtra("extraEventTitle", title)
        // NEW_TASK is needed to start an activity from a service. CLEAR_TASK starts the alarm
        // screen fresh instead of on top of an older one.
        dialogIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // One PendingIntent serves as both full-screen and content intent. UPDATE_CURRENT replaces
        // the title extra of an existing one with this request code.
        val pendingIntent = PendingIntent.getActivity(
            this, ScheduleAlarmsWorker.RC_ALARM, dialogIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // No sound on the channel: the alarm screen plays it.
            val channel = NotificationChannel(CHANNEL_ID, "Alarms", NotificationManager.IMPORTANCE_HIGH)
            channel.setSound(null, null)
            NotificationManagerCompat.from(this).createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(title)
            .setSmallIcon(R.drawable.call_ntfy)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setFullScreenIntent(pendingIntent, true)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Must come soon after the start, since the service is started as a foreground service,
        // and before stopForeground below.
        startForeground(NOTIFICATION_ID, notification)

        // Allowed from the background while the app may draw over other apps (SystemOverlayDialog).
        try {
            startActivity(dialogIntent)
        } catch (e: Exception) {
            // A refused start is only logged. The detached notification stays as the way to the
            // alarm screen.
            e.printStackTrace()
        }

        // DETACH keeps the notification after the service stops, so its full-screen intent or a
        // tap can still open the screen.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val TAG = "AudioAlarmService"

        /**
         * One fixed id for every alarm, so a newer alarm notification replaces the last one. It is
         * public so the notification can be found and removed by id once the alarm is swiped away.
         */
        const val NOTIFICATION_ID = 888
        private const val CHANNEL_ID = "ALARM_SCREEN_CHANNEL_ID"

        /**
         * The intent the alarm is scheduled with. The title travels under "extraEventTitle", the
         * key both alarm services read.
         */
        fun getAlarmIntent(context: Context, title: String): Intent {
            val intent = Intent(context, AudioAlarmService::class.java)
            intent.putExtra("extraEventTitle", title)
            return intent
        }
    }
}
