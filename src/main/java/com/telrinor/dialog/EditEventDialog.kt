/*
 * Edits one stored event in a dialog fragment and hands the edited copy to a listener when OK is
 * pressed. onCreateView fills the shared startDate, endDate and eventTime fields from a copy of
 * the event, wires date and time pickers that change those fields, and restores them from saved
 * state. In update-all mode it also reloads the event's recurring series on a background thread to
 * find the series' first and last dates and its repeat position, then posts the result back to the
 * views. On OK, fieldsValid must pass before formEvent writes the fields back into the copy.
 * Throughout, an end date after the start date resets the repeat spinner to position 0 and
 * disables it.
 */
package com.telrinor.dialog

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner

import com.telrinor.R
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import com.telrinor.util.CustomizationHelper
import com.telrinor.util.FormatUtils

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

/**
 * Pass event when creating the dialog in code; the system recreates it with the default arguments,
 * so event, updateAll and listener come back as null, false and null, and are restored from
 * arguments, saved state and setListener.
 */
class EditEventDialog(event: EventEntity? = null, updateAll: Boolean = false,
                      private var listener: OnClickListener? = null): BaseDialogFragment() {
    init {
        // The event goes in the arguments, which the system keeps, so a dialog it recreates with
        // the no-argument constructor edits the same event.
        event?.let { arguments = Bundle().apply { putSerializable("event", it) } }
    }
    /**
     * Needs the "event" argument, so a dialog built without an event and never given arguments
     * fails on first access. Edits go into this copy, not the argument object.
     */
    private val mEvent by lazy { (requireArguments().getSerializable("event") as EventEntity).copy() }
    /**
     * Restored from saved state in onCreateView, because a recreated dialog gets false here from
     * the default constructor argument.
     */
    private var mUpdateAll = updateAll
    private var inputEventName: EditText? = null
    private var cbHasEndDate: AppCompatCheckBox? = null
    private var tvStartDate: TextView? = null
    private var tvEndDate: TextView? = null
    private var tvTime: TextView? = null
    private var cbSetAlarm: AppCompatCheckBox? = null
    private var spAlarmPeriods: AppCompatSpinner? = null
    private var btnOK: AppCompatButton? = null
    private var btnCancel: AppCompatButton? = null
    private var titleDialog: TextView? = null
    // Filled from mEvent in onCreateView.
    var startDate: LocalDate? = null
    var endDate: LocalDate? = null
    var eventTime: LocalTime? = null


    /**
     * Gets the edited event and whether the whole recurring series should be updated.
     */
    interface OnClickListener {
        fun onSubmit(event: EventEntity, updateAll: Boolean)
    }

    /**
     * The listener is not saved with the instance state, so the activity sets it again on a dialog
     * the system recreates.
     */
    fun setListener(listener: OnClickListener) {
        this.listener = listener
    }

    /**
     * Dates and time are stored as ISO strings (yyyy-MM-dd, HH:mm:ss). A null field writes no key,
     * so on restore it keeps the value read from the event.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (startDate != null) {
            outState.putString("startDate", startDate!!.format(DateTimeFormatter.ISO_LOCAL_DATE))
        }

        if (endDate != null) {
            outState.putString("endDate", endDate!!.format(DateTimeFormatter.ISO_LOCAL_DATE))
        }

        outState.putBoolean("updateAll", mUpdateAll)

        if (eventTime != null) {
            outState.putString("eventTime", eventTime!!.format(DateTimeFormatter.ISO_LOCAL_TIME))
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Theme 0 picks one layout; any other value picks the white variant. The ids looked up
        // below are expected in both.
        val root =
            inflater.inflate(when(CustomizationHelper.getTheme(activity as Context)) {
                0           -> R.layout.dialog_create_event
                else        -> R.layout.dialog_create_event_white
            }, container, false)

        titleDialog = root.findViewById(R.id.titleDialog)

        inputEventName = root.findViewById(R.id.etEventName)
        tvStartDate = root.findViewById(R.id.tvStartDate)
        tvEndDate = root.findViewById(R.id.tvEndDate)
        cbHasEndDate = root.findViewById(R.id.cbHasEndDate)
        tvTime = root.findViewById(R.id.tvTime)
        cbSetAlarm = root.findViewById(R.id.cbSetAlarm)
        spAlarmPeriods = root.findViewById(R.id.spAlarmPeriods)
        btnOK = root.findViewById(R.id.btnOK)
        btnCancel = root.findViewById(R.id.btnCancel)

        (root.findViewById(R.id.tv_time_label) as TextView?)?.text = "${getString(R.string.time)}:"

        // The fields start from the stored event; saved state, read at the end of this method, can
        // replace them.
        titleDialog?.setText(R.string.edit_event)
        startDate = mEvent.start_date
        endDate = mEvent.end_date
        eventTime = mEvent.event_time

        // The end-date box starts checked only for a span of more than one day with repeat
        // position 0. A one-day event, or a repeating one, starts unchecked.
        val isPeriodChoice = (startDate != endDate && mEvent.alarm_repeat_position == 0)

        cbHasEndDate?.isChecked = isPeriodChoice
        inputEventName?.setText(mEvent.title)
        tvStartDate?.text = startDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
        tvEndDate?.text = endDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))

        if (mEvent.isAlarmSet)
            cbSetAlarm?.isChecked = true

        // When both times are set and differ, the stored alarm time is shown instead of the event
        // time; the time picker opens at it by the same rule.
        var shownTime = eventTime

        if (eventTime != null && mEvent.alarm_time != null) {
            if (eventTime != mEvent.alarm_time)
                shownTime = mEvent.alarm_time
        }

        tvTime?.text = FormatUtils.getFormattedTime(shownTime, activity as Context)

        // Read before the update-all check below, so a recreated dialog keeps its mode.
        if (savedInstanceState?.containsKey("updateAll") == true) {
            mUpdateAll = savedInstanceState.getBoolean("updateAll")
        }

        // The date fields and spinner stay disabled until the series is loaded, so no change is
        // made against dates that are about to be replaced.
        if (mUpdateAll) {
            context?.let { context ->
                tvStartDate?.isEnabled = false
                tvEndDate?.isEnabled = false
                spAlarmPeriods?.isEnabled = false

                // The database query runs off the main thread; view updates are posted back
                // through runOnUiThread, and only when the context is an Activity.
                Thread {
                    mEvent.repeat_event_id?.let { repeatEventId ->
                        val events = DBHelper.getInstance(context)?.db?.eventDAO()?.getAllRecurringEventsBy(repeatEventId)

                        if (!events.isNullOrEmpty()) {
                            // With several occurrences, the series runs from the first
                            // occurrence's start to the last occurrence's start, and the gap
                            // between the first two gives the repeat position.
                            if (events.size > 1) {
                                val firstEvent = events.first()
                                val lastEvent = events.last()

                                mEvent.start_date = firstEvent.start_date
                                mEvent.end_date = lastEvent.start_date

                                val secondEvent = events[1]

                                // The gap between the first two occurrences picks the repeat
                                // position. For example, 1 day gives 0, 7 days gives 1, and a
                                // one-month gap gives 2. Period.days holds only the leftover days,
                                // so a 1-month gap has days 0 and falls through to the month
                                // check. A gap matching no rule (a month-end monthly series, or
                                // one with a deleted date) falls back to the repeat position
                                // stored on the first occurrence.
                                val days = firstEvent.start_date?.until(secondEvent.start_date)?.days ?: 1
                                val month = firstEvent.start_date?.until(secondEvent.start_date)?.months ?: 0
                                val year = firstEvent.start_date?.until(secondEvent.start_date)?.years ?: 0

                                val pos = when {
                                    days == 1 -> 0
                                    days == 7 -> 1
                                    month == 1 -> 2
                                    year == 1 -> 3
                                    else -> firstEvent.alarm_repeat_position
                                }

                                mEvent.alarm_repeat_position = pos
                            } else {
                                // A single occurrence keeps its own span and repeat position.
                                val event = events.first()

                                mEvent.start_date = event.start_date
                                mEvent.end_date = event.end_date
                                mEvent.alarm_repeat_position = event.alarm_repeat_position
                            }
                        }
                    }

                    // Runs even when the event has no repeat id, then the loaded or original dates
                    // go through the same normalising.
                    startDate = mEvent.start_date

                    // A missing end date becomes a one-day event.
                    if (mEvent.end_date == null)
                        mEvent.end_date = mEvent.start_date

                    // A repeating event keeps a one-day span. For example, a weekly series gets
                    // position 1, so its end date is pulled back to the start, the box ends
                    // unchecked and the spinner shows 1. A daily series gets position 0, keeps the
                    // last occurrence as end date, and shows a checked box with the spinner
                    // disabled.
                    if (mEvent.alarm_repeat_position != 0 && mEvent.end_date?.isAfter(mEvent.start_date) == true)
                        mEvent.end_date = mEvent.start_date

                    endDate = mEvent.end_date

                    if (context is Activity) {
                        context.runOnUiThread {
                            tvStartDate?.text = startDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
                            tvEndDate?.text = endDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))

                            val isPeriodChoice = (startDate != endDate && mEvent.alarm_repeat_position == 0)

                            cbHasEndDate?.isChecked = isPeriodChoice

                            // Applies the end-date visibility and spinner rule for the new box
                            // state.
                            handleCbHasEndDateState(isPeriodChoice)

                            tvStartDate?.isEnabled = true
                            tvEndDate?.isEnabled = true

                            // An end after the start means a span, so the repeat is forced to
                            // position 0; otherwise the loaded position is shown.
                            if (endDate != null && endDate!!.isAfter(startDate)) {
                                spAlarmPeriods?.setSelection(0)
                                spAlarmPeriods?.isEnabled = false
                            } else {
                                spAlarmPeriods?.setSelection(mEvent.alarm_repeat_position)
                                spAlarmPeriods?.isEnabled = true
                            }
                        }
                    }
                }.start()
            }
        }


        // Opens a date picker at the current start date, or today when none is set.
        tvStartDate?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                context?.let {
                    val date = when {
                        startDate != null -> startDate!!
                        else -> LocalDate.now()
                    }

                    val dateSetListener = object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(
                            view: DatePicker?,
                            year: Int,
                            monthOfYear: Int,
                            dayOfMonth: Int
                        ) {
                            // DatePicker months count from 0, hence the +1 here and the -1 when
                            // the picker is built.
                            val editStartDate = LocalDate.of(year, monthOfYear + 1, dayOfMonth)

                            // The end date follows the new start when it would fall before it, or
                            // when the event was one day long (end equal to the old start). This
                            // compares with the old start, so it must run before startDate is
                            // replaced.
                            if (endDate != null && endDate!!.isBefore(editStartDate) || endDate == startDate) {
                                endDate = editStartDate

                                tvEndDate?.text = editStartDate.format(
                                    DateTimeFormatter.ofPattern("d-MMM-yyy")
                                )
                            }

                            startDate = editStartDate

                            if (startDate != null)
                                tvStartDate?.text =
                                    startDate!!.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
                        }
                    }

                    DatePickerDialog(
                        it,
                        dateSetListener,
                        date.year,
                        date.monthValue - 1,
                        date.dayOfMonth
                    ).show()
                }
            }
        })

        // Opens a date picker at the current end date, or today when none is set.
        tvEndDate?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                context?.let {
                    val date = when {
                        endDate != null -> endDate!!
                        else -> LocalDate.now()
                    }

                    val dateSetListener = object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(
                            view: DatePicker?,
                            year: Int,
                            monthOfYear: Int,
                            dayOfMonth: Int
                        ) {
                            endDate = LocalDate.of(year, monthOfYear + 1, dayOfMonth)

                            if (endDate != null)
                                tvEndDate?.text =
                                    endDate!!.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))

                            // A multi-day span forces repeat position 0 and locks the spinner; a
                            // one-day span unlocks it without changing the selection.
                            if (endDate != null && endDate!!.isAfter(startDate)) {
                                spAlarmPeriods?.setSelection(0)
                                spAlarmPeriods?.isEnabled = false
                            } else {
                                spAlarmPeriods?.isEnabled = true
                            }
                        }
                    }

                    val datePickerDialog = DatePickerDialog(
                        it,
                        dateSetListener,
                        date.year,
                        date.monthValue - 1,
                        date.dayOfMonth
                    )

                    // minDate takes epoch milliseconds, here local midnight of the start date, so
                    // no day before the start can be picked; with no start date, today is the
                    // limit.
                    if (startDate != null)
                        datePickerDialog.datePicker.minDate =
                            startDate!!.atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000
                    else
                        datePickerDialog.datePicker.minDate =
                            LocalDate.now().atStartOfDay(ZoneId.systemDefault())
                                .toEpochSecond() * 1000


                    datePickerDialog.show()
                }
            }
        })


        // Reads the box after the click has toggled it; a missing box counts as unchecked.
        cbHasEndDate?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                handleCbHasEndDateState(
                    when {
                cbHasEndDate != null -> cbHasEndDate!!.isChecked
                else -> false
            }
                )
            }
        })


        tvTime?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                context?.let {
                    // The picker uses 24-hour mode only when the saved time format is exactly
                    // "HH:mm".
                    val is24Hours = CustomizationHelper.getTimeFormat(activity as Context) == "HH:mm"

                    val time = when {
                        eventTime != null -> eventTime!!
                        else -> LocalTime.now()
                    }

                    // Opens at the stored alarm time when it differs from the event time, matching
                    // what the field showed at first.
                    var alarmTime = time

                    if (eventTime != null && mEvent.alarm_time != null) {
                        if (eventTime != mEvent.alarm_time)
                            alarmTime = mEvent.alarm_time!!
                    }

                    val timeSetListener = object : TimePickerDialog.OnTimeSetListener {
                        override fun onTimeSet(
                            timePicker: TimePicker?,
                            hourOfDay: Int,
                            minute: Int
                        ) {
                            // Only eventTime changes here; alarm_time is set from it in formEvent.
                            eventTime = LocalTime.of(hourOfDay, minute)

                            if (eventTime != null)
                            tvTime?.text = FormatUtils.getFormattedTime(eventTime!!, activity as Context)
                        }
                    }

                    val timePickerDialog = TimePickerDialog(
                        it,
                        timeSetListener,
                        alarmTime.hour,
                        alarmTime.minute,
                        is24Hours
                    )

                    // The picker gets an empty title.
                    timePickerDialog.setTitle("")
                    timePickerDialog.show()
                }
            }
        })


        // The spinner row layout follows the same theme rule as the dialog layout; the entries
        // come from alarm_repeat_arrays, so a position is an index into that array.
        context?.let { context ->
            val layoutId = when (CustomizationHelper.getTheme(context)) {
                0 -> R.layout.spinner_item
                else -> R.layout.spinner_item_white
            }

            val adapter: ArrayAdapter<*> = ArrayAdapter(
                context,
                layoutId,
                R.id.textView,
                resources.getStringArray(R.array.alarm_repeat_arrays)
            )

            spAlarmPeriods?.adapter = adapter
        }
        // Set once the adapter is attached, since attaching one resets the selection to 0.
        spAlarmPeriods?.setSelection(mEvent.alarm_repeat_position)

        // The dialog is dismissed before the listener gets the event and the update-all flag.
        btnOK?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (fieldsValid()) {
                    val event: EventEntity? = formEvent()

                    event?.let {
                        dialog?.dismiss()

                        listener?.onSubmit(event, mUpdateAll)
                    } ?: run {
                        Toast.makeText(context, "Fill in all values", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })

        // Cancel dismisses without calling the listener, so mEvent's copy is dropped.
        btnCancel?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog?.dismiss()
            }
        })

        setStyle(STYLE_NO_TITLE, 0)

        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // A transparent window background lets the layout's own background and shape show.
        dialog?.window?.setBackgroundDrawable(
            ColorDrawable(
                resources.getColor(
                    R.color.transparent
                )
            )
        )

        // Saved values replace the ones read from the event, so picks made before recreation
        // survive.
        savedInstanceState?.let { bundle ->
            if (bundle.containsKey("startDate")) {
                startDate = LocalDate.parse(
                    bundle.getString("startDate"),
                    DateTimeFormatter.ISO_LOCAL_DATE
                )

                tvStartDate?.text = startDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
                tvStartDate?.isEnabled = true
            }

            if (bundle.containsKey("endDate")) {
                endDate = LocalDate.parse(
                    bundle.getString("endDate"),
                    DateTimeFormatter.ISO_LOCAL_DATE
                )


                tvEndDate?.text = endDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
                tvEndDate?.isEnabled = true

                // Same rule as the end-date picker: a span locks the spinner at position 0.
                if (endDate != null && endDate!!.isAfter(startDate)) {
                    spAlarmPeriods?.setSelection(0)
                    spAlarmPeriods?.isEnabled = false
                } else {
                    spAlarmPeriods?.isEnabled = true
                }
            }

            if (bundle.containsKey("eventTime")) {
                eventTime = LocalTime.parse(
                    bundle.getString("eventTime"),
                    DateTimeFormatter.ISO_LOCAL_TIME
                )

                tvTime?.text = FormatUtils.getFormattedTime(eventTime, activity as Context)
            }
        }

        return root
    }


    /**
     * Runs after the views' own saved state is restored, so the end-date field's visibility
     * matches the restored box state.
     */
    override fun onResume() {
        super.onResume()

        if (cbHasEndDate?.isChecked == true) {
            tvEndDate?.visibility = View.VISIBLE
        } else {
            tvEndDate?.visibility = View.INVISIBLE
        }
    }


    /**
     * Unchecking only hides the end-date field; endDate keeps its value, so checking again shows
     * it, and formEvent ignores it while unchecked.
     */
    fun handleCbHasEndDateState(isChecked: Boolean) {
        if (isChecked) {
            tvEndDate?.visibility = View.VISIBLE

            tvEndDate?.text = endDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))

            // The span rule again: an end date after the start resets the spinner to 0 and
            // disables it.
            if (endDate != null && endDate!!.isAfter(startDate)) {
                spAlarmPeriods?.setSelection(0)
                spAlarmPeriods?.isEnabled = false
            } else {
                spAlarmPeriods?.isEnabled = true
            }
        } else {
            tvEndDate?.visibility = View.INVISIBLE
            spAlarmPeriods?.isEnabled = true
        }
    }

    /**
     * Checks run in order and the first failure shows its message and returns false. A name of
     * only spaces counts as empty.
     */
    private fun fieldsValid(): Boolean {
        if (inputEventName?.text?.toString()?.trim()?.isEmpty() == true) {
            Toast.makeText(
                context,
                R.string.event_name_empty,
                Toast.LENGTH_LONG
            ).show()
            return false
        }

        if (startDate == null) {
            Toast.makeText(context, "Start date is not set", Toast.LENGTH_LONG).show()
            return false
        }

        // An end date is needed only while the end-date box is checked.
        if (cbHasEndDate?.isChecked == true && endDate == null) {
            Toast.makeText(context, "End date is not set", Toast.LENGTH_LONG).show()
            return false
        }

        if (cbSetAlarm?.isChecked == true && eventTime == null) {
            Toast.makeText(context, "Alarm time is not set", Toast.LENGTH_LONG).show()
            return false
        }

        // An event time is always needed, whether or not the alarm box is checked.
        if (eventTime == null) {
            Toast.makeText(context, "Event time is not set", Toast.LENGTH_LONG).show()
            return false
        }

        return true
    }

    /**
     * The copy of the event (mEvent) is modified and returned. With the end-date box unchecked,
     * end_date equals start_date, and alarm_time is either the event time or null.
     */
    private fun formEvent(): EventEntity? {
        // The title is trimmed the same way fieldsValid checked it.
        mEvent.title = inputEventName?.text?.toString()?.trim()
        mEvent.start_date = startDate

        // With the box unchecked, end_date equals start_date, which makes a one-day event.
        if (cbHasEndDate?.isChecked == true) {
            mEvent.end_date = endDate
        } else {
            mEvent.end_date = startDate
        }

        mEvent.event_time = eventTime

        // A checked alarm rings at the event time; an unchecked one clears any alarm time.
        if (cbSetAlarm?.isChecked == true) {
            mEvent.alarm_time = eventTime
        } else {
            mEvent.alarm_time = null
        }

        // Takes the spinner's current index, which is 0 whenever the span rule locked it; without
        // a spinner, 0.
        mEvent.alarm_repeat_position = when {
            spAlarmPeriods != null -> spAlarmPeriods!!.selectedItemPosition
            else -> 0
        }

        return mEvent
    }
}
