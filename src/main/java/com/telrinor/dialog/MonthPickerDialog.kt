/*
 * Lets the user pick a month and a year on two NumberPickers inside an AlertDialog and reports
 * both to a listener when OK is pressed. onCreate restores a saved selection, onCreateDialog
 * builds the alert, onStart looks up the pickers, sets their ranges and values, and
 * onSaveInstanceState stores the current picker values. The listener exists only in a field set by
 * getInstance or setListener and is not written to the bundle, so a recreated instance reports
 * nothing until setListener is called again.
 */
package com.telrinor.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.widget.NumberPicker

import androidx.appcompat.app.AlertDialog

import com.telrinor.R
import com.telrinor.util.CustomizationHelper

import org.threeten.bp.LocalDate

class MonthPickerDialog : BaseDialogFragment() {
    private var mListener: OnClickListener? = null

    /**
     * Selection to restore into the pickers; null means today's month or year is used.
     */
    private var selectedMonth: Int? = null
    private var selectedYear: Int? = null

    private var mDefaultTypeface: Typeface? = null
    fun setListener(listener: OnClickListener) {
        mListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDefaultTypeface = Typeface.create(
                CustomizationHelper.getFontPref(context),
                Typeface.NORMAL)
        // Restored only when both keys are present, so a bundle holding just one falls back to
        // today for both.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_SELECTED_MONTH)
                    && savedInstanceState.containsKey(KEY_SELECTED_YEAR)) {
                selectedMonth = savedInstanceState.getInt(KEY_SELECTED_MONTH)
                selectedYear = savedInstanceState.getInt(KEY_SELECTED_YEAR)
            }
        }
    }

    private var npMonth: NumberPicker? = null
    private var npYear: NumberPicker? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a context the base class's dialog is returned instead of the picker.
        val context = context ?: return super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(context)
        val dialog =
                builder.setView(R.layout.dialog_month_picker)
                        .setPositiveButton(
                                R.string.ok,
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                                        val month = npMonth?.value
                                        val year = npYear?.value
                                        // Reports only when both pickers were found; month is 1 to
                                        // 12 and year comes from the year picker's range.
                                        if (month != null && year != null) mListener?.onSubmit(month, year)
                                    }
                                }
                        )
                        .setNegativeButton(
                                R.string.cancel,
                                object : DialogInterface.OnClickListener {
                                    // Empty handler: the button alone dismisses the dialog and the
                                    // listener is not called.
                                    override fun onClick(dialogInterface: DialogInterface, i: Int) {}
                                }
                        )
                        .create()
        setStyle(STYLE_NO_TITLE, 0)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // On a later start (back from another app) the pickers from the last start still hold the
        // user's unsubmitted choice, so it is kept.
        selectedMonth = npMonth?.value ?: selectedMonth
        selectedYear = npYear?.value ?: selectedYear
        val today = LocalDate.now()
        // Looked up after super.onStart, which shows the dialog, so the layout given to setView
        // has been inflated into it.
        npMonth = dialog?.findViewById(R.id.npMonth)
        npMonth?.minValue = 1
        npMonth?.maxValue = 12
        // With no saved value this defaults to today's month (Month.value is already 1-12).
        npMonth?.value = selectedMonth ?: today.month.value
        npYear = dialog?.findViewById(R.id.npYear)
        // Years run from 99 before the current year up to 2099; e.g. with current year Y the
        // picker spans Y−99 to 2099.
        npYear?.minValue = today.year - 99
        npYear?.maxValue = 2099
        npYear?.value = selectedYear ?: today.year
    }

    /**
     * Picker values are saved only when the pickers exist, which pairs with the both-keys check in
     * onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        npMonth?.let {
            outState.putInt(KEY_SELECTED_MONTH, it.value)
        }
        npYear?.let {
            outState.putInt(KEY_SELECTED_YEAR, it.value)
        }
    }

    /**
     * Receives the chosen month (1–12) and year when OK is pressed.
     */
    interface OnClickListener {
        fun onSubmit(month: Int, year: Int)
    }

    companion object {
        /**
         * Creates the dialog and sets its listener before it is shown.
         */
        fun getInstance(listener: OnClickListener): MonthPickerDialog {
            val dialog = MonthPickerDialog()
            dialog.setListener(listener)
            return dialog
        }

        private const val KEY_SELECTED_MONTH = "selectedMonth"
        private const val KEY_SELECTED_YEAR = "selectedYear"
    }
}
