/*
 * Lets the user pick between a compact text of an event (its title alone) and a full text (a "d
 * MMMM" date-time line above the title). The chosen text is then copied to the clipboard or
 * offered through a share chooser, depending on the mode. Event and mode both come from the
 * arguments bundle written by getInstance, and a missing mode falls back to copy. The radio labels
 * are filled with the same texts that handleSelection builds later, so the user sees exactly what
 * will be shared. OK runs handleSelection and then dismisses; Cancel only dismisses.
 */
package com.telrinor.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.DialogFragment
import com.telrinor.R
import com.telrinor.database.EventEntity
import com.telrinor.util.CustomizationHelper
import com.telrinor.util.FormatUtils

class ShareEventDialog : DialogFragment() {

    private var rg: RadioGroup? = null
    private var rbFull: AppCompatRadioButton? = null
    private var rbCompact: AppCompatRadioButton? = null
    private var btnOK: AppCompatButton? = null
    private var btnCancel: AppCompatButton? = null

    // Both are read from the arguments set by getInstance, which the system keeps when it
    // recreates the fragment.
    private val event: EventEntity? get() = arguments?.getSerializable("event") as EventEntity?
    private val mode: SHARE_MODE get() = arguments?.getSerializable("mode") as SHARE_MODE? ?: SHARE_MODE.MODE_COPY

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            if (CustomizationHelper.getTheme(activity) == 0) 
                R.layout.dialog_share_event else R.layout.dialog_share_event_white, 
            container, 
            false)

        rg = view?.findViewById(R.id.rg_share_event)
        rbCompact = view?.findViewById(R.id.rb_compact)
        rbFull = view?.findViewById(R.id.rb_full)
        btnOK = view?.findViewById(R.id.btnOK)
        btnCancel = view?.findViewById(R.id.btnCancel)

        btnOK?.setOnClickListener {
            handleSelection()
            dialog?.dismiss()
        }

        btnCancel?.setOnClickListener {
            dialog?.dismiss()
        }

        // The labels preview the output: if FormatUtils returns "5 June" for an event titled
        // "Dentist", the full label shows "5 June" on one line and "Dentist" on the next, using
        // the platform line separator.
        event?.let {
            rbCompact?.text = it.title
            val dateTime = FormatUtils.getDateTimeTextFor(it, "d MMMM", activity)
            rbFull?.text = dateTime + System.getProperty("line.separator") + it.title
        }

        setStyle(STYLE_NO_TITLE, 0)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))

        return view
    }

    private fun handleSelection() {
        // With nothing checked the id is -1, so no branch runs and OK just closes the dialog.
        when (rg?.checkedRadioButtonId) {
            R.id.rb_compact -> {
                event?.let { 
                    if (mode == SHARE_MODE.MODE_COPY) copyToClipboard(it.title) else shareText(it.title)
                }
            }
            R.id.rb_full -> {
                event?.let {
                    // Rebuilds the same text that the full label shows instead of reading it back
                    // from the label.
                    val fullText = FormatUtils.getDateTimeTextFor(it, "d MMMM", activity) + 
                                  System.getProperty("line.separator") + it.title
                    if (mode == SHARE_MODE.MODE_COPY) copyToClipboard(fullText) else shareText(fullText)
                }
            }
        }
    }

    private fun shareText(text: String?) {
        activity?.let {
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_TEXT, text)
            // If no installed app accepts text/plain sends, nothing is started and the user gets
            // no message; the chooser is given an empty title.
            if (sendIntent.resolveActivity(it.packageManager) != null) {
                it.startActivity(Intent.createChooser(sendIntent, ""))
            }
        }
    }

    private fun copyToClipboard(text: String?) {
        activity?.let {
            // The "completed" toast appears after every copy; "label" is the clip's description,
            // not the copied text.
            val clipboard = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("label", text)
            clipboard.setPrimaryClip(clipData)
            Toast.makeText(it, R.string.completed, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        fun getInstance(event: EventEntity, mode: SHARE_MODE): ShareEventDialog {
            val dialog = ShareEventDialog()
            dialog.arguments = Bundle().apply { putSerializable("event", event); putSerializable("mode", mode) }
            return dialog
        }

        /**
         * MODE_COPY sends the chosen text to the clipboard, and MODE_SEND opens an ACTION_SEND
         * chooser.
         */
        enum class SHARE_MODE {
            MODE_COPY,
            MODE_SEND
        }
    }
}
