/*
 * Lets the user pick a 12-hour or a 24-hour clock pattern and stores the matching date-format
 * string through CustomizationHelper. The radio group and its buttons are looked up in onStart
 * once the dialog is showing, and the group is preselected there from the stored pattern. The OK
 * handler later reads the checked id from the same field, so it depends on onStart having run
 * first.
 */
package com.telrinor.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.DialogFragment

import com.telrinor.R
import com.telrinor.util.CustomizationHelper

class TimeFormatDialog : DialogFragment() {

    private var mRadioGroup: RadioGroup? = null
    private var rbAmPm: AppCompatRadioButton? = null
    private var rb24h: AppCompatRadioButton? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
         context?.let { ctx ->

             val dialog = AlertDialog.Builder(ctx)
                     .setTitle(getString(R.string.time))
                     .setView(R.layout.dialog_time_format)
                     .setPositiveButton(R.string.ok, { dialog, which ->
                         if (mRadioGroup?.checkedRadioButtonId == R.id.rb_ampm) {
                             // In date-format pattern syntax, "hh:mm a" renders 14:05 as 02:05 PM,
                             // while "HH:mm" renders it as 14:05.
                             CustomizationHelper.setTimeFormat(context, "hh:mm a")
                         } else if(mRadioGroup?.checkedRadioButtonId == R.id.rb_24h) {
                             CustomizationHelper.setTimeFormat(context, "HH:mm")
                         }
                     })
                     .setNegativeButton(R.string.cancel, { dialog, which -> })
                     .create()
             dialog
         } ?: super.onCreateDialog(savedInstanceState)

    override fun onStart() {
        super.onStart()
        mRadioGroup = dialog?.findViewById(R.id.rg_time_format)
        rbAmPm = dialog?.findViewById(R.id.rb_ampm)
        rb24h = dialog?.findViewById(R.id.rb_24h)
        val format = CustomizationHelper.getTimeFormat(context)
        // Only the exact "HH:mm" string selects 24-hour, which is also what getTimeFormat gives
        // when none is stored; any other stored format falls back to AM/PM.
        if ("HH:mm" == format)
            mRadioGroup?.check(R.id.rb_24h)
        else
            mRadioGroup?.check(R.id.rb_ampm)
    }


    companion object {

        fun getInstance(): TimeFormatDialog {
            return TimeFormatDialog()
        }
    }

}
