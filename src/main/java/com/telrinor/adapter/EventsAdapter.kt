/*
 * Shows a list of calendar events as RecyclerView rows and reports edit, delete and send taps to
 * an optional listener. The list is replaced with setEvents or resetEvents, which redraw every
 * row, or shrunk with removeEvent, which animates one row away. onCreateViewHolder builds the
 * normal and bold typefaces once, and each EventsViewHolder's bind uses them when it sets text,
 * colours and which buttons are visible. Click handlers are attached once per holder and look up
 * the event only when tapped, so they always report the row the holder shows at that moment.
 */
package com.telrinor.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.telrinor.R
import com.telrinor.database.EventEntity
import com.telrinor.util.CustomizationHelper
import com.telrinor.util.FormatUtils

/**
 * The listener may be null, and then taps on the row buttons do nothing.
 */
class EventsAdapter(listener: OnEventClickListener?) : RecyclerView.Adapter<EventsAdapter.EventsViewHolder>() {

    /**
     * setEvents stores the caller's list itself, so removeEvent also removes the item from that
     * list.
     */
    var mEvents = ArrayList<EventEntity>()
    var mListener: OnEventClickListener? = null

    private var mDefaultTypeface: Typeface? = null
    private var mBoldTypeface: Typeface? = null

    init {
        mListener = listener
    }

    /**
     * Returns null for any out-of-range position, including -1, which adapterPosition reports
     * while a row is being removed. Listeners can therefore get a null event.
     */
    fun getEvent(position: Int): EventEntity? = if (position in mEvents.indices) mEvents[position] else null

    /**
     * Redraws every row and compares nothing with the old list.
     */
    fun setEvents(events: ArrayList<EventEntity>) {
        mEvents = events
        notifyDataSetChanged()
    }

    fun resetEvents() {
        mEvents = ArrayList()
        notifyDataSetChanged()
    }

    /**
     * The event is found with equals() and must be in the list. If it is not, indexOf gives -1 and
     * removeAt(-1) throws IndexOutOfBoundsException.
     */
    fun removeEvent(event: EventEntity) {
        mEvents.let {
            val eventPosition = it.indexOf(event)
            it.removeAt(eventPosition)
            notifyItemRemoved(eventPosition)
        }
    }

    /**
     * Each position is the holder's adapterPosition at tap time, so it can be -1 when the event is
     * null.
     */
    interface OnEventClickListener {
        fun onEditEvent(event: EventEntity?, position: Int)
        fun onDeleteEvent(event: EventEntity?, position: Int)
        fun onSendEvent(event: EventEntity?, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventsViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // Both typefaces are built once, from the first parent's context, and reused for every
        // later row.
        if (mDefaultTypeface == null)
            mDefaultTypeface = Typeface.create(CustomizationHelper.getFontPref(parent.context), Typeface.NORMAL)

        if (mBoldTypeface == null)
            mBoldTypeface = Typeface.create(CustomizationHelper.getFontPref(parent.context), Typeface.BOLD)

        return EventsViewHolder(inflater.inflate(R.layout.calendar_event_list_item, parent, false))
    }

    override fun getItemCount() = mEvents.size

    override fun onBindViewHolder(holder: EventsViewHolder, position: Int) {

        val currentEvent = mEvents[holder.adapterPosition]
        holder.bind(currentEvent)
    }

    inner class EventsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val eventDateTime: TextView? = itemView.findViewById(R.id.eventDateTime)
        private val ivAlarm: ImageView? = itemView.findViewById(R.id.ivAlarm)
        private val btnEdit: AppCompatImageButton? = itemView.findViewById(R.id.btnEdit)
        private val btnSend: AppCompatImageButton? = itemView.findViewById(R.id.btnSend)
        private val btnDelete: AppCompatImageButton? = itemView.findViewById(R.id.btnDelete)
        private val eventTitle: TextView? = itemView.findViewById(R.id.eventTitle)

        /**
         * Handlers are set here, not in bind, so each holder registers them once. The event is
         * looked up when the button is tapped, not when the row is bound.
         */
        init {
            btnEdit?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {

                    mListener?.onEditEvent(getEvent(adapterPosition), adapterPosition)
                }
            })
            btnDelete?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mListener?.onDeleteEvent(getEvent(adapterPosition), adapterPosition)
                }
            })
            btnSend?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mListener?.onSendEvent(getEvent(adapterPosition), adapterPosition)
                }
            })
        }

        fun bind(event: EventEntity) {

            eventTitle?.text = event.title

            // The alarm icon shows only for a user event that has an alarm set. Every other event
            // hides it.
            if (event.isUserEvent) {
                if (event.isAlarmSet) {
                    ivAlarm?.visibility = View.VISIBLE
                } else {
                    ivAlarm?.visibility = View.GONE
                }
            } else {
                ivAlarm?.visibility = View.GONE
            }

            eventDateTime?.text = FormatUtils.getDateTimeTextFor(event, "d MMMM", itemView.context)

            // Order matters: isUserEvent is tested first, so a user event that is also marked
            // Google or birthday shows both buttons. btnSend is never changed here and keeps the
            // visibility set in the layout.
            when {
                event.isUserEvent -> {
                    btnEdit?.visibility = View.VISIBLE
                    btnDelete?.visibility = View.VISIBLE
                }
                event.isGoogleEvent || event.isBirthdayEvent -> {
                    btnEdit?.visibility = View.GONE
                    btnDelete?.visibility = View.VISIBLE
                }
                else ->  {
                    btnEdit?.visibility = View.GONE
                    btnDelete?.visibility = View.GONE
                }
            }

            // Holidays show a dark red title and date with a bold title.
            if (event.isHolidayEvent) {
                val darkRed = itemView.context.resources.getColor(R.color.darkRed)
                eventTitle?.setTextColor(darkRed)
                eventDateTime?.setTextColor(darkRed)
                if (mDefaultTypeface != null)
                    eventTitle?.typeface = mBoldTypeface
            } else {
                // The typeface and colours are set in both branches because holders are reused.
                // Otherwise a row that once showed a holiday would keep its bold red title for a
                // later event.
                if (mDefaultTypeface != null)
                    eventTitle?.typeface = mDefaultTypeface

                // A user event with an alarm gets the alarmed-event colour, and one without an
                // alarm gets the event colour. Google, birthday and all other events get black.
                val eventColor =
                    when {
                        event.isUserEvent -> when {

                                                event.isAlarmSet -> CustomizationHelper
                                                        .getAlarmedEventColor(itemView.context)

                                                else -> CustomizationHelper.getEventColor(itemView.context)
                                                }
                        event.isGoogleEvent || event.isBirthdayEvent ->
                                                itemView.context.resources.getColor(R.color.black)
                        else -> itemView.context.resources.getColor(R.color.black)
                    }

                eventTitle?.setTextColor(eventColor)
                eventDateTime?.setTextColor(eventColor)
            }
        }
    }
}
