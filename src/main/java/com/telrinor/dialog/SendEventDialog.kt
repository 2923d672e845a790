/*
 * Offers four actions for one event: copy its text, send its text, search the web for its title,
 * or post a notification with its title. Copy and send are handed on to ShareEventDialog in the
 * matching mode. The event is stored in the arguments bundle under "event" by getInstance and read
 * through the event property each time it is used. onCreateView inflates a dark or white layout
 * chosen by CustomizationHelper's theme, wires OK to handleSelection followed by dismiss, and
 * wires Cancel to dismiss alone. Nothing happens when no option is checked or the event is absent.
 */
package com.telrinor.dialog

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.DialogFragment
import com.telrinor.LaunchActivity
import com.telrinor.R
import com.telrinor.database.EventEntity
import com.telrinor.util.CustomizationHelper
import com.telrinor.util.NotificationID
import java.net.URLEncoder

class SendEventDialog : DialogFragment() {

    /**
     * The id of the checked button in this group selects the branch taken in handleSelection.
     */
    private var rg: RadioGroup? = null
    private var rbCopy: AppCompatRadioButton? = null
    private var rbSend: AppCompatRadioButton? = null
    private var rbWebSearch: AppCompatRadioButton? = null
    private var rbNotification: AppCompatRadioButton? = null

    private var btnOK: AppCompatButton? = null
    private var btnCancel: AppCompatButton? = null

    /**
     * Read from the arguments set by getInstance, which the system keeps when it recreates the
     * fragment.
     */
    private val event: EventEntity? get() = arguments?.getSerializable("event") as EventEntity?

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A theme value of 0 picks the default layout, and any other value picks the white
        // variant.
        val view = inflater.inflate(
            if (CustomizationHelper.getTheme(activity) == 0) 
                R.layout.dialog_send_event else R.layout.dialog_send_event_white, 
            container, 
            false)

        rg = view?.findViewById(R.id.rg_send_event)
        rbCopy = view?.findViewById(R.id.rb_copy_event)
        rbSend = view?.findViewById(R.id.rb_send_event)
        rbWebSearch = view?.findViewById(R.id.rb_web_search)
        rbNotification = view?.findViewById(R.id.rb_notification)
        
        btnOK = view?.findViewById(R.id.btnOK)
        btnCancel = view?.findViewById(R.id.btnCancel)

        // handleSelection runs before dismiss, so a follow-up dialog is shown through this
        // fragment's manager while the fragment is still attached.
        btnOK?.setOnClickListener {
            handleSelection()
            dialog?.dismiss()
        }

        btnCancel?.setOnClickListener {
            dialog?.dismiss()
        }

        // The title bar is removed and the window background made transparent, so only the
        // inflated layout's own background shows.
        setStyle(STYLE_NO_TITLE, 0)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))

        return view
    }

    private fun handleSelection() {
        // With nothing checked, RadioGroup returns -1, which matches no branch, so OK simply
        // closes the dialog.
        when (rg?.checkedRadioButtonId) {
            R.id.rb_copy_event -> {
                event?.let {
                    // Copy and send both reuse ShareEventDialog and differ only in the mode
                    // passed; the class name serves as the fragment tag.
                    val fragment = ShareEventDialog.getInstance(it, ShareEventDialog.Companion.SHARE_MODE.MODE_COPY)
                    fragmentManager?.let { fm -> fragment.show(fm, ShareEventDialog::class.java.name) }
                }
            }
            R.id.rb_send_event -> {
                event?.let {
                    val fragment = ShareEventDialog.getInstance(it, ShareEventDialog.Companion.SHARE_MODE.MODE_SEND)
                    fragmentManager?.let { fm -> fragment.show(fm, ShareEventDialog::class.java.name) }
                }
            }
            R.id.rb_web_search -> openBrowser()
            R.id.rb_notification -> createNotification()
        }
    }

    /**
     * An event without a title does nothing. The title is URL-encoded as UTF-8 so that spaces and
     * symbols cannot break the query; for example, "Team meet & greet" becomes
     * "Team+meet+%26+greet".
     */
    private fun openBrowser() {
        event?.let { event ->
            event.title?.let { title ->
                val url = "https://www.google.com/cse?cx=YOUR_SEARCH_ENGINE_ID&ie=UTF-8&sa=Search&q=" + URLEncoder.encode(title, "UTF-8")
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                // If no app can open the URL, startActivity throws; the exception is only logged,
                // and the dialog still closes.
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun createNotification() {
        activity?.let { context ->
            event?.let { event ->
                val notificationIntent = Intent(context, LaunchActivity::class.java)
                notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Request code 0 with FLAG_UPDATE_CURRENT means every notification from here
                // shares one PendingIntent, which is updated each time.
                val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                val notificationManager = NotificationManagerCompat.from(context)
                
                // Android 8+ for channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    var notificationChannel = notificationManager.getNotificationChannel("NOTIFICATION_CONSTANTS_CHANNEL_ID")
                    if (notificationChannel == null) {
                        notificationChannel = NotificationChannel("NOTIFICATION_CONSTANTS_CHANNEL_ID", "Calendar notifications", NotificationManager.IMPORTANCE_HIGH)
                    }
                    notificationChannel.setSound(null, null)
                    notificationChannel.enableVibration(true)
                    notificationManager.createNotificationChannel(notificationChannel)
                }

                // This channel ID must match the one registered above; on Android 8 and later, a
                // notification sent to an unregistered channel is not shown.
                val builder = NotificationCompat.Builder(context, "NOTIFICATION_CONSTANTS_CHANNEL_ID")
                    .setLargeIcon(getIconBitmap())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(event.title)
                    .setSmallIcon(R.drawable.call_ntfy)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOnlyAlertOnce(true)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(event.title))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_VIBRATE)

                val notification = builder.build()
                // Posting under an id that is already showing replaces that notification instead
                // of adding a new one.
                notificationManager.notify(NotificationID.getID(), notification)
            }
        }
    }

    private fun getIconBitmap(): Bitmap {
        // The large icon is decoded from the resource anew on each call.
        return BitmapFactory.decodeResource(resources, R.drawable.help_ticket_software)
    }

    companion object {
        /**
         * The event goes into the arguments as a Serializable, so the event property can still
         * read it after the system recreates the fragment.
         */
        fun getInstance(event: EventEntity): SendEventDialog {
            val dialog = SendEventDialog()
            dialog.arguments = Bundle().apply { putSerializable("event", event) }
            return dialog
        }
    }
}
