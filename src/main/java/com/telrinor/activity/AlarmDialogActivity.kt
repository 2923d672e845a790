package com.telrinor.activity

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

import com.telrinor.dialog.AlarmScreenDialog
import com.telrinor.util.AudioAlarmService

/**
 * Hosts AlarmScreenDialog, which plays the alarm sound, and closes when the dialog stops alarming.
 * Started with the extra "extraEventTitle", either by AlarmManager below Q or by AudioAlarmService.
 */
class AlarmDialogActivity : AppCompatActivity(), AlarmScreenDialog.AlarmDialogListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        // A restored dialog keeps its arguments, so it is only added on the first start.
        if (savedInstanceState == null) {
            // Set up before show(), so the dialog starts with this activity's extras and the
            // non-cancelable flag.
            val dialog = AlarmScreenDialog.getInstance(this)
            // The dialog reads the title from its arguments, not from this activity's intent.
            dialog.arguments = intent.extras
            // Only the swipe or the one-minute timeout may close the alarm, not the back key.
            dialog.isCancelable = false
            // The class name is the tag; a restored dialog keeps it across recreation.
            dialog.show(supportFragmentManager, AlarmScreenDialog::class.java.name)
        }
    }

    /**
     * AlarmScreenDialog calls this through the listener interface this activity implements.
     */
    override fun onStopAlarming() {
        // The notification AudioAlarmService leaves behind would otherwise bring the alarm back.
        NotificationManagerCompat.from(this).cancel(AudioAlarmService.NOTIFICATION_ID)
        // The dialog is all this activity shows, so it ends once alarming stops.
        finish()
    }

    companion object {
        const val TAG = "AlarmDialogActivity"
    }
}
