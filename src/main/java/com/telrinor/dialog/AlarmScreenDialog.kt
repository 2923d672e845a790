/*
 * Shows a full-screen alarm over the lock screen with an event title and the current date and
 * time, plays a looping sound, and ends on a right swipe or a timeout. getInstance stores the
 * listener and onCreateDialog sets up the window. onCreateView fills the texts, starts the player
 * and posts mRunnable. stopAlarming releases the player, dismisses the dialog and notifies the
 * listener. Both stopAlarming and onDestroyView set mp to null after releasing it, so the other
 * finds nothing left to release.
 */
package com.telrinor.dialog

import android.app.Dialog
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

import com.telrinor.R
import com.telrinor.util.Constants
import com.telrinor.util.CustomizationHelper
import com.telrinor.util.FormatUtils
import com.telrinor.util.SwipeButton

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

class AlarmScreenDialog : AppCompatDialogFragment() {

    private val mHandler: Handler
    private var mp: MediaPlayer? = null
    private var mTitle: String? = null
    private var mListener: AlarmDialogListener? = null
    private val mRunnable: Runnable

    init {
        // Handler() binds to the looper of the thread that constructs the fragment, so the delayed
        // stop runs on that thread.
        mHandler = Handler()
        mRunnable = Runnable { stopAlarming() }
    }

    private fun setAlarmDialogListener(listener: AlarmDialogListener) {
        this.mListener = listener
    }

    interface AlarmDialogListener {
        fun onStopAlarming()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return if (context != null) {
            val dialog: Dialog = Dialog(context!!, R.style.MyCustomTheme)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val wlp: WindowManager.LayoutParams? = dialog.window?.attributes
            wlp?.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            if (wlp != null) {
                // The bitwise and keeps FLAG_DIM_BEHIND only if it was already set and clears
                // every other existing flag, before addFlags adds the screen flags below.
                wlp.flags = wlp.flags.and(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            // These flags let the alarm wake the screen, appear above the keyguard and keep the
            // display on until stopAlarming clears FLAG_KEEP_SCREEN_ON.
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            dialog.window?.attributes = wlp
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            dialog
        } else super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_alarm, container, false)
        // Without arguments or without this key the title is null and the title view shows no
        // text.
        mTitle = arguments?.getString("extraEventTitle")
        val tvTitle = view?.findViewById<TextView?>(R.id.tvEvent)
        val tvDate = view?.findViewById<TextView?>(R.id.tvDate)
        val tvTime = view?.findViewById<TextView?>(R.id.tvTime)
        tvTitle?.text = mTitle
        val now = LocalTime.now()
        val nowDate = LocalDate.now()
        val dateFormatter = DateTimeFormatter.ofPattern(FormatUtils.getAlarmDateFormatPattern(), Constants.currentCountry)
        tvDate?.text = nowDate.format(dateFormatter)
        tvTime?.text = FormatUtils.getFormattedTime(now, activity)
        val btnDismissSwipe = view?.findViewById<SwipeButton?>(R.id.btnDismissSwipe)
        btnDismissSwipe?.setSwipeListener(object : SwipeButton.SwipeListener {
            override fun onSwipeRight() {
                // Cancelling the pending timeout stops the one-minute callback from running
                // stopAlarming a second time after the swipe.
                mHandler.removeCallbacks(mRunnable)
                // stopAlarming notifies the listener, once.
                stopAlarming()
            }
        })
        if (context != null) {
            try {
                // MediaPlayer.create returns null when the sound cannot be prepared, which turns
                // the calls below into no-ops. A thrown exception is printed, and the dialog stays
                // up with no sound until the swipe or the timeout.
                mp = MediaPlayer.create(context, CustomizationHelper.getAlarmSound(context!!))
                mp?.isLooping = true
                mp?.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Stop the alarm on its own after one minute
        mHandler.postDelayed(mRunnable, (60 * 1000).toLong())
        return view
    }

    /**
     * The player made in onCreateView goes with the view, so a screen dismissed or recreated on a
     * configuration change leaves no sound playing behind it.
     */
    override fun onDestroyView() {
        mp?.release()
        mp = null
        super.onDestroyView()
    }

    private fun stopAlarming() {
        try {
            mp?.stop()
            mp?.release()
            mp = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        dialog?.dismiss()
        // The listener is called after dismissal, and only when getInstance set it; otherwise
        // nothing is notified.
        mListener?.onStopAlarming()
    }

    companion object {
        fun getInstance(listener: AlarmDialogListener): AlarmScreenDialog {
            val dialog = AlarmScreenDialog()
            dialog.setAlarmDialogListener(listener)
            return dialog
        }
    }

}
