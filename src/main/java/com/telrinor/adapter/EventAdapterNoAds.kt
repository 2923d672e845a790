/*
 * Shows a flat list of events, one row each, and forwards edit and delete taps to the
 * EventsAdapter.OnEventClickListener with the event and its adapter position. setEvents replaces
 * the whole list, and the row typeface is built once from the font preference on the first
 * onCreateViewHolder and then reused by every bind.
 */
package com.telrinor.adapter

import android.content.Context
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
 * EventsActivity's event list without ad rows, used while a reward or subscription is active.
 * Rows are bound as EventAdapterWithAds binds its event rows.
 */
class EventAdapterNoAds(private val mContext: Context, private val mListener: EventsAdapter.OnEventClickListener) :
    RecyclerView.Adapter<EventAdapterNoAds.EventViewHolder>() {
    /**
     * Holds the caller's list itself rather than a copy, so changes made through that list appear
     * here too.
     */
    private var mData: MutableList<EventEntity> = ArrayList()
    /**
     * Null until the first view holder is created; after that it stays the same for the life of
     * the adapter.
     */
    private var mDefaultTypeface: Typeface? = null

    /**
     * Returns null for an out-of-range position; NO_POSITION is -1, so a tap on a row being
     * removed passes null to the listener.
     */
    fun getEvent(position: Int): EventEntity? = if (position in mData.indices) mData[position] else null

    fun setEvents(data: MutableList<EventEntity>) {
        mData = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        if (mDefaultTypeface == null) {
            mDefaultTypeface = Typeface.create(CustomizationHelper.getFontPref(parent.context), Typeface.NORMAL)
        }
        return EventViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.edit_event_list_item, parent, false))
    }

    /**
     * Any row with no view in the layout is skipped, because every view field is nullable.
     */
    override fun onBindViewHolder(holder: EventViewHolder, position: Int) = holder.bind(mData[position])

    override fun getItemCount(): Int = mData.size

    inner class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAlarm: ImageView? = itemView.findViewById(R.id.ivAlarm)
        private val btnEdit: AppCompatImageButton? = itemView.findViewById(R.id.btnEdit)
        private val btnDelete: AppCompatImageButton? = itemView.findViewById(R.id.btnDelete)
        private val eventTitle: TextView? = itemView.findViewById(R.id.eventTitle)

        init {
            // The position is read at tap time, so it matches the current data even after rows
            // have moved.
            btnEdit?.setOnClickListener { mListener.onEditEvent(getEvent(bindingAdapterPosition), bindingAdapterPosition) }
            btnDelete?.setOnClickListener { mListener.onDeleteEvent(getEvent(bindingAdapterPosition), bindingAdapterPosition) }
        }

        fun bind(event: EventEntity) {
            // The alarm icon shows only for user events with an alarm set.
            ivAlarm?.visibility = if (event.isUserEvent && event.isAlarmSet) View.VISIBLE else View.GONE
            // For example, an event on 5 March 2024 titled "Dentist" shows as "5 Mar 2024:
            // Dentist", with the month in the form FormatUtils gives for the context.
            eventTitle?.text = "${FormatUtils.getDateTimeTextFor(event, "d MMM yyyy", mContext)}: ${event.title}"
            eventTitle?.typeface = mDefaultTypeface
            // User events can be edited and deleted, imported Google events only deleted, others neither.
            btnEdit?.visibility = if (event.isUserEvent) View.VISIBLE else View.GONE
            btnDelete?.visibility = if (event.isUserEvent || event.isGoogleEvent) View.VISIBLE else View.GONE
        }
    }
}
