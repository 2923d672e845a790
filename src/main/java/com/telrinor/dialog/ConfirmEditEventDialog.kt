/*
 * Asks the user to confirm an event edit and, for a recurring event, offers a checkbox to apply it
 * to all occurrences. getInstance sets isRecurring and the listener, which the retained instance
 * keeps; isRecurring is also saved in the bundle. onCreateDialog builds the AlertDialog, onStart
 * shows the checkbox only when recurring, and OK reports its state through onSubmit.
 */
package com.telrinor.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.telrinor.R

class ConfirmEditEventDialog : BaseDialogFragment() {

    private var mListener: OnClickListener? = null
    private var pseudoTitle: TextView? = null
    private var cbRecurring: CheckBox? = null
    private var isRecurring: Boolean = false

    fun setListener(listener: OnClickListener) {
        this.mListener = listener
    }

    interface OnClickListener {
        fun onSubmit(updateAll: Boolean)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isRecurring", isRecurring)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return if (context != null) {
            if (savedInstanceState != null) {
                // getBoolean gives false when the key is absent, so the restored value replaces
                // the one set by getInstance.
                isRecurring = savedInstanceState.getBoolean("isRecurring")
            }
            val dialog = AlertDialog.Builder(context!!)
                    .setView(R.layout.dialog_confirm_edit_event)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        var checked = false
                        // cbRecurring is set only in onStart; until then OK submits false.
                        if (cbRecurring != null) {
                            checked = cbRecurring!!.isChecked
                        }
                        mListener?.onSubmit(checked)
                    }
                    .setNegativeButton(R.string.cancel) { _, _ -> }
                    .create()
            setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            dialog
        } else {
            super.onCreateDialog(savedInstanceState)
        }
    }

    override fun onStart() {
        super.onStart()
        // Views are looked up here because super.onStart has shown the dialog, so its layout now
        // exists.
        pseudoTitle = dialog?.findViewById(R.id.pseudoTitle)
        cbRecurring = dialog?.findViewById(R.id.cbRecurringAsWell)
        cbRecurring?.visibility = if (isRecurring) View.VISIBLE else View.GONE
    }

    companion object {
        fun getInstance(isRecurring: Boolean, listener: OnClickListener): ConfirmEditEventDialog {
            val dialog = ConfirmEditEventDialog()
            dialog.isRecurring = isRecurring
            dialog.setListener(listener)
            return dialog
        }
    }

}
