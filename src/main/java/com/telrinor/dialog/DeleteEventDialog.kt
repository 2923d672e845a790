/*
 * Asks the user to confirm deleting an event and, for a recurring event, offers a checkbox to
 * delete every occurrence. getInstance sets isRecurring and the listener before the fragment is
 * shown. isRecurring is also written to the saved bundle, while the retained instance keeps the
 * listener. onCreateDialog builds the AlertDialog, onStart shows the checkbox only when recurring,
 * and OK passes its checked state to onSubmit.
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

class DeleteEventDialog : BaseDialogFragment() {

    private var mListener: OnClickListener? = null
    private var pseudoTitle: TextView? = null
    private var cbRecurring: CheckBox? = null
    private var isRecurring: Boolean = false

    fun setListener(listener: OnClickListener) {
        this.mListener = listener
    }

    interface OnClickListener {
        fun onSubmit(deleteAll: Boolean)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isRecurring", isRecurring)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return if (context != null) {
            // The containsKey check keeps the value from getInstance when the bundle lacks the
            // key. For example, true stays true instead of becoming getBoolean's default of false.
            if (savedInstanceState != null && savedInstanceState.containsKey("isRecurring")) {
                isRecurring = savedInstanceState.getBoolean("isRecurring")
            }
            val dialog = AlertDialog.Builder(context!!)
                    .setView(R.layout.dialog_delete_event)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        var checked = false
                        // Before onStart has found the checkbox, OK submits false.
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
        // super.onStart has shown the dialog, so its inflated views can be found now.
        pseudoTitle = dialog?.findViewById(R.id.pseudoTitle)
        cbRecurring = dialog?.findViewById(R.id.cbRecurringAsWell)
        cbRecurring?.visibility = if (isRecurring) View.VISIBLE else View.GONE
    }

    companion object {
        fun getInstance(isRecurring: Boolean, listener: OnClickListener): DeleteEventDialog {
            val dialog = DeleteEventDialog()
            dialog.isRecurring = isRecurring
            dialog.setListener(listener)
            return dialog
        }
    }
}
