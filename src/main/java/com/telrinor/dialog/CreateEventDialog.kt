/*
 * A dialog fragment that collects a manually entered event's name, start date, optional end date,
 * time and alarm choice, then builds an EventEntity and passes it to a listener. getInstance
 * supplies the listener and the first start date. onCreateView inflates a themed layout, seeds the
 * date and time fields, wires the pickers and checkboxes, and then restores any saved values. The
 * fields startDate, endDate and eventTime hold the state; the pickers write them, and the text
 * views only display them. On OK, fieldsValid runs first, then formEvent, then the dialog is
 * dismissed and onSubmit is called.
 */
package com.telrinor.dialog

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import com.telrinor.R
import com.telrinor.database.EventEntity
import com.telrinor.util.CustomizationHelper
import com.telrinor.util.FormatUtils
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

class CreateEventDialog : BaseDialogFragment() {

    private var listener: OnClickListener? = null

    private var titleDialog: TextView? = null
    private var inputEventName: EditText? = null
    private var tvStartDate: TextView? = null
    private var tvEndDate: TextView? = null
    private var cbHasEndDate: AppCompatCheckBox? = null
    private var tvTime: TextView? = null
    private var cbSetAlarm: AppCompatCheckBox? = null
    private var spAlarmPeriods: AppCompatSpinner? = null
    private var btnOK: AppCompatButton? = null
    private var btnCancel: AppCompatButton? = null

    /**
     * These three values are the ones read by validation, formEvent and onSaveInstanceState. The
     * text views are only updated to show them.
     */
    private var startDate: LocalDate? = null
    private var endDate: LocalDate? = null
    private var eventTime: LocalTime? = null

    /**
     * The listener is not saved with the instance state, so the activity sets it again on a dialog
     * the system recreates.
     */
    fun setListener(listener: OnClickListener) {
        this.listener = listener
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A field that is null is simply not written, and restore checks containsKey for each key.
        // The ISO formats used here are parsed back with the same formatters in onCreateView.
        startDate?.let { date ->
            val formatter = DateTimeFormatter.ISO_LOCAL_DATE
            val text = date.format(formatter)
            outState.putString(KEY_START_DATE, text)
        }
        endDate?.let { date ->
            val formatter = DateTimeFormatter.ISO_LOCAL_DATE
            val text = date.format(formatter)
            outState.putString(KEY_END_DATE, text)
        }
        eventTime?.let { time ->
            val formatter = DateTimeFormatter.ISO_LOCAL_TIME
            val text = time.format(formatter)
            outState.putString(KEY_TIME, text)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A theme value of 0 selects dialog_create_event, and any other value selects the _white
        // layout.
        val res = if (CustomizationHelper.getTheme(activity) == 0) {
            R.layout.dialog_create_event
        } else {
            R.layout.dialog_create_event_white
        }
        val view = inflater.inflate(res, container, false)
        titleDialog = view.findViewById(R.id.titleDialog)
        inputEventName = view.findViewById(R.id.etEventName)
        tvStartDate = view.findViewById(R.id.tvStartDate)
        tvEndDate = view.findViewById(R.id.tvEndDate)
        cbHasEndDate = view.findViewById(R.id.cbHasEndDate)
        tvTime = view.findViewById(R.id.tvTime)
        cbSetAlarm = view.findViewById(R.id.cbSetAlarm)
        spAlarmPeriods = view.findViewById(R.id.spAlarmPeriods)
        btnOK = view.findViewById(R.id.btnOK)
        btnCancel = view.findViewById(R.id.btnCancel)

        val time_label = view.findViewById<TextView>(R.id.tv_time_label)
        time_label?.let { it.text = getString(R.string.time) + ":" }
        titleDialog?.setText(R.string.create_event)

        val today = LocalDate.now()
        // A start date passed to getInstance is kept, and a null one becomes today. endDate is
        // then always reset to the start date and eventTime to the current time. Saved values
        // replace these defaults in the block near the end of this method.
        if (startDate == null) {
            startDate = today
        }
        endDate = startDate
        eventTime = LocalTime.now()

        // With an English locale this pattern shows, for example, 5-Mar-2024. The three-letter
        // year is a minimum width, so four-digit years print in full.
        tvStartDate?.text = startDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
        tvEndDate?.text = endDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
        tvTime?.text = FormatUtils.getFormattedTime(eventTime, activity)

        tvStartDate?.setOnClickListener {
            context?.let { context ->
                val d = startDate ?: LocalDate.now()
                // DatePickerDialog months are zero-based, so the listener adds 1 and the initial
                // month subtracts 1.
                val dpd = DatePickerDialog(
                    context,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        val date = LocalDate.of(
                            year, monthOfYear + 1, dayOfMonth
                        )
                        // Keep the end date from falling before the new start date
                        if (endDate?.isBefore(date) == true || endDate == startDate) {
                            // The end date follows the new start date if it would fall earlier, or
                            // if it equalled the old start date, so a single-day event stays
                            // single-day. Example: start = end = 10 Mar, pick 12 Mar, and the end
                            // becomes 12 Mar. With start 10 and end 15, picking 12 leaves the end
                            // at 15. This test must run before startDate is reassigned below.
                            endDate = date
                            tvEndDate?.let {
                                it.text = date.format(
                                    DateTimeFormatter.ofPattern("d-MMM-yyy")
                                )
                            }
                        }
                        startDate = date
                        startDate?.let { date ->
                            tvStartDate?.let { text ->
                                text.text = date.format(
                                    DateTimeFormatter.ofPattern("d-MMM-yyy")
                                )
                            }
                        }
                    },
                    d.year,
                    d.monthValue - 1,
                    d.dayOfMonth
                )
                dpd.show()
            }
        }

        tvEndDate?.setOnClickListener {
            context?.let { context ->
                val d = endDate ?: LocalDate.now()
                val dpd = DatePickerDialog(
                    context,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        endDate = LocalDate.of(
                            year, monthOfYear + 1, dayOfMonth
                        )
                        endDate?.let { date ->
                            tvEndDate?.let { text ->
                                text.text = date.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
                            }
                        }
                        // Multi-day events can't repeat their alarm
                        if (endDate?.isAfter(startDate) == true) {
                            // When the event spans several days, the alarm period is forced to
                            // position 0 and the spinner is locked. Choosing a same-day end
                            // unlocks it.
                            spAlarmPeriods?.let { spinner -> spinner.setSelection(0) }
                            spAlarmPeriods?.let { spinner -> spinner.isEnabled = false }
                        } else {
                            spAlarmPeriods?.let { spinner -> spinner.isEnabled = true }
                        }
                    },
                    d.year,
                    d.monthValue - 1,
                    d.dayOfMonth
                )
                // The end date can't be picked before the start date (or today if none)
                startDate?.let { date ->
                    val millis = date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
                    // toEpochSecond gives seconds at the start of the start date in the system
                    // zone. The picker's minDate takes milliseconds, hence the multiplication by
                    // 1000.
                    dpd.datePicker.minDate = millis * 1000
                } ?: run {
                    val today = LocalDate.now()
                    val millis = today.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
                    dpd.datePicker.minDate = millis * 1000
                }
                dpd.show()
            }
        }

        cbHasEndDate?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Checking the box shows the end date and applies the same multi-day spinner rule
                // as the end date picker.
                tvEndDate?.visibility = View.VISIBLE
                tvEndDate?.text = endDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
                if (endDate?.isAfter(startDate) == true) {
                    spAlarmPeriods?.let { spinner -> spinner.setSelection(0) }
                    spAlarmPeriods?.let { spinner -> spinner.isEnabled = false }
                } else {
                    spAlarmPeriods?.let { spinner -> spinner.isEnabled = true }
                }
            } else {
                // INVISIBLE keeps the view's space in the layout. endDate keeps its value, but
                // formEvent falls back to startDate while the box is unchecked.
                tvEndDate?.visibility = View.INVISIBLE
                spAlarmPeriods?.let { spinner -> spinner.isEnabled = true }
            }
        }

        tvTime?.setOnClickListener {
            context?.let { context ->
                val time = eventTime ?: LocalTime.now()
                // The picker opens in 24-hour mode only when the stored time format is exactly
                // "HH:mm".
                val timePickerDialog = TimePickerDialog(
                    context,
                    TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                        eventTime = LocalTime.of(hour, minute)
                        eventTime?.let {
                            tvTime?.let { timeText ->
                                timeText.text = FormatUtils.getFormattedTime(it, activity)
                            }
                        }
                    },
                    time.hour,
                    time.minute,
                    CustomizationHelper.getTimeFormat(activity) == "HH:mm"
                )
                timePickerDialog.setTitle("")
                timePickerDialog.show()
            }
        }

        // The spinner's item positions index alarm_repeat_arrays, and formEvent stores that
        // position as the alarm period. The adapter is attached before the saved-state block
        // below, which may select position 0.
        context?.let { context ->
            val res =
                if (CustomizationHelper.getTheme(context) == 0) {
                    R.layout.spinner_item
                } else {
                    R.layout.spinner_item_white
                }
            spAlarmPeriods?.let { spinner ->
                spinner.adapter = ArrayAdapter(
                    context,
                    res,
                    R.id.textView,
                    this.resources.getStringArray(R.array.alarm_repeat_arrays)
                )
            }
        }

        btnOK?.setOnClickListener {
            if (fieldsValid()) {
                // fieldsValid shows its own message on failure. formEvent returns null only if the
                // name or the time is null. On success the dialog is dismissed before onSubmit is
                // called.
                val event = formEvent()
                event?.let {
                    dialog?.dismiss()
                    listener?.onSubmit(it)
                } ?: run {
                    Toast.makeText(context, "Fill in all values", Toast.LENGTH_LONG).show()
                }
            }
        }

        btnCancel?.setOnClickListener {
            dialog?.dismiss()
        }

        // The title feature is removed and the window background is made transparent, so only the
        // inflated layout's own background shows.
        setStyle(STYLE_NO_TITLE, 0)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))

        // Restoring runs last so it overwrites the defaults set above. A restored end date also
        // reapplies the multi-day spinner rule against the restored start date.
        savedInstanceState?.let { bundle ->
            if (bundle.containsKey(KEY_START_DATE)) {
                val text = bundle.getString(KEY_START_DATE)
                startDate = LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE)
                tvStartDate?.let {
                    it.text = startDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
                }
                tvStartDate?.let {
                    it.isEnabled = true
                }
            }
            if (bundle.containsKey(KEY_END_DATE)) {
                val text = bundle.getString(KEY_END_DATE)
                endDate = LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE)
                tvEndDate?.let {
                    it.text = endDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
                }
                tvEndDate?.let {
                    it.isEnabled = true
                }
                if (endDate?.isAfter(startDate) == true) {
                    spAlarmPeriods?.let { spinner -> spinner.setSelection(0) }
                    spAlarmPeriods?.let { spinner -> spinner.isEnabled = false }
                } else {
                    spAlarmPeriods?.let { spinner -> spinner.isEnabled = true }
                }
            }
            if (bundle.containsKey(KEY_TIME)) {
                val text = bundle.getString(KEY_TIME)
                eventTime = LocalTime.parse(text, DateTimeFormatter.ISO_LOCAL_TIME)
                tvTime?.let {
                    it.text = FormatUtils.getFormattedTime(eventTime, activity)
                }
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Each time the dialog resumes, the end date's visibility is set again from the checkbox,
        // so the view matches the checkbox's current state.
        if (cbHasEndDate?.isChecked == true) {
            tvEndDate?.visibility = View.VISIBLE
        } else {
            tvEndDate?.visibility = View.INVISIBLE
        }
    }

    /**
     * The checks run in order, and the first one that fails shows a message and returns false. The
     * name is trimmed, so a name of only spaces fails. The last check makes an event time required
     * even when no alarm is set.
     */
    private fun fieldsValid(): Boolean {
        val eventName = inputEventName?.text?.toString()?.trim()
        if (eventName?.isEmpty() == true) {
            Toast.makeText(context, R.string.event_name_empty, Toast.LENGTH_LONG).show()
            return false
        }
        startDate?: run {
            Toast.makeText(context, "Start date is not set", Toast.LENGTH_LONG).show()
            return false
        }
        if (cbHasEndDate?.isChecked == true && endDate == null) {
            Toast.makeText(context, "End date is not set", Toast.LENGTH_LONG).show()
            return false
        }
        if (cbSetAlarm?.isChecked == true && eventTime == null) {
            Toast.makeText(context, "Alarm time is not set", Toast.LENGTH_LONG).show()
            return false
        }
        eventTime?:run {
            Toast.makeText(context, "Event time is not set", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun formEvent(): EventEntity? {
        var eventEntity: EventEntity? = null
        val eventName = inputEventName?.text?.toString()?.trim()
        // The end date is used only while its checkbox is checked; otherwise a single-day event is
        // built from startDate. The alarm time is null unless the alarm box is checked, and the
        // period is the spinner position, or 0 without a spinner.
        val end = if (cbHasEndDate?.isChecked == true) endDate else startDate
        val alarmTime = if (cbSetAlarm?.isChecked == true) eventTime else null
        val alarmPeriod = spAlarmPeriods?.selectedItemPosition ?: 0
        eventName?.let {
            eventTime?.let { time->
                eventEntity = EventEntity.getUserManualEventFrom(eventName, startDate, end, time, alarmTime, alarmPeriod)
            }
        }
        return eventEntity
    }

    /**
     * The activity implements this to receive the built event after the dialog has closed.
     */
    interface OnClickListener {
        fun onSubmit(event: EventEntity)
    }

    companion object {

        /**
         * These are the bundle keys for the ISO strings written in onSaveInstanceState and read
         * back in onCreateView.
         */
        private const val KEY_START_DATE = "startDate"
        private const val KEY_END_DATE = "endDate"
        private const val KEY_TIME = "eventTime"

        /**
         * The listener is assigned directly here. A null selectedDate makes onCreateView start
         * from today.
         */
        fun getInstance(selectedDate: LocalDate?, listener: OnClickListener): CreateEventDialog {
            val createEventDialog = CreateEventDialog()
            createEventDialog.listener = listener
            createEventDialog.startDate = selectedDate
            return createEventDialog
        }
    }
}
