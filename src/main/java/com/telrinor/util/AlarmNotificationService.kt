package com.telrinor.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

import com.telrinor.LaunchActivity
import com.telrinor.R

/**
 * Posts the reminder notification for an event at its alarm time and stops. It is started as a
 * foreground service from O, so there the notification goes up through startForeground and is
 * left behind when the service stops.
 */
class AlarmNotificationService : Service() {

    /**
     * Only the title extra is read. A null intent or a missing extra gives a null title, and the
     * notification is still posted without text.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")

        val title = intent?.getStringExtra("extraEventTitle")

        // A tap opens the app the way SendEventDialog's notification does.
        val notificationIntent = Intent(this, LaunchActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings back a LaunchActivity already at the top of its task
        // rather than stacking a second one.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Every reminder shares request code 0, so they share one PendingIntent. UPDATE_CURRENT
        // keeps it current, and a mutability flag is required when targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationManager = NotificationManagerCompat.from(this)

        // Channels exist only from O. Creating an existing id again leaves the user's settings for
        // it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Event reminders", NotificationManager.IMPORTANCE_HIGH)
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(title)
            .setSmallIcon(R.drawable.call_ntfy)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(NotificationCompat.BigTextStyle().bigText(title))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDefaults(Notification.DEFAULT_ALL)
            .build()

        // A fresh id keeps each reminder from replacing an earlier one.
        val id = NotificationID.getID()

        // From O the service is started as a foreground service, so it must call startForeground
        // soon after the start. DETACH then leaves the notification posted after the service
        // stops; AlarmTest finds it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(id, notification)
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
        } else notificationManager.notify(id, notification)

        // stopSelf(startId) stops only if no later start has arrived since. NOT_STICKY keeps a
        // killed service from being restarted with a null intent.
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val TAG = "AlarmNotificationService"

        private const val CHANNEL_ID = "ALARM_NOTIFICATION_CHANNEL_ID"
    }
}
