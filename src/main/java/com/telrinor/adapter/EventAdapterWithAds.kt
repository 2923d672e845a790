/*
 * Feeds a RecyclerView with calendar events interleaved with native ad rows. setEvents copies the
 * events into mRecyclerViewItemsFiltered, and generateData inserts AdPlaceholder markers at fixed
 * positions. getItemViewType turns each marker into the ad view type, and onBindViewHolder fills
 * that row with an ad from the list the AdmobHelper observer last delivered. When the observer
 * reports new ads, only the placeholder rows are rebound, on the main thread. The observer is
 * registered at construction and stays registered until clear() is called.
 */
package com.telrinor.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView

import com.telrinor.R
import com.telrinor.database.EventEntity
import com.telrinor.util.AdmobHelper
import com.telrinor.util.CustomizationHelper
import com.telrinor.util.FormatUtils
import com.google.android.gms.ads.formats.UnifiedNativeAd

import java.util.ArrayList

class EventAdapterWithAds(context: Context, listener: EventsAdapter.OnEventClickListener?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mHasCustomOffset = false
    private val mContext: Context = context
    private var mListener: EventsAdapter.OnEventClickListener? = listener
    /**
     * These are the rows actually shown: each element is either an EventEntity or an
     * AdPlaceholder, and every position the RecyclerView callbacks receive indexes into this list.
     */
    private var mRecyclerViewItemsFiltered = ArrayList<Any>()
    /**
     * mData and mDataOriginal both hold the very list passed to setEvents; generateData copies its
     * elements into the shown list.
     */
    private var mData = ArrayList<EventEntity>()
    private var mDataOriginal = ArrayList<EventEntity>()

    // The offset you want to place between the ads
    private var OFFSET = 1
    /**
     * Null until the first observer callback; getNextNativeAd treats null and empty the same way.
     */
    private var mAdsArray: ArrayList<UnifiedNativeAd>? = null
    /**
     * Each update replaces mAdsArray wholesale before the placeholder rows are refreshed.
     */
    private val mNativeAdsObserver: AdmobHelper.NativeAdsCallback =
        object : AdmobHelper.NativeAdsCallback {
            override fun onNativeAdsChanged(data: ArrayList<UnifiedNativeAd>) {
                mAdsArray = data

                notifyAdsLoaded()
            }
        }
    /**
     * Index of the first ad placeholder; each later one follows OFFSET events after the previous
     * one.
     */
    private var SHIFT = 5
    private var mAdmobHelper: AdmobHelper? = null
    private var mDefaultTypeface: Typeface? = null

    /**
     * Subscribes at once, so ads may arrive before setEvents is called; notifyAdsLoaded then finds
     * no placeholders and does nothing.
     */
    init {
        mAdmobHelper = AdmobHelper.getInstance(mContext)
        mAdmobHelper?.addNativeAdsObserver(mNativeAdsObserver)
    }

    /**
     * After this call, mAdsArray keeps whatever ads were last delivered.
     */
    fun clear() {
        mAdmobHelper?.removeNativeAdsObserver(mNativeAdsObserver)
    }

    fun getEvent(position: Int): EventEntity? {
        // Valid indexes are 0 to size-1; anything else, including the -1 a detached holder
        // reports, gives null.
        return if (position in 0..(mRecyclerViewItemsFiltered.size - 1)) {
            mRecyclerViewItemsFiltered[position] as EventEntity
        } else {
            null
        }
    }

    /**
     * Only placeholder rows are refreshed; event rows keep their bindings. The walk is posted to
     * the main looper, where setEvents rebuilds the list and RecyclerView notifications must run.
     */
    private fun notifyAdsLoaded() {
        Handler(Looper.getMainLooper()).post {
            for (item in mRecyclerViewItemsFiltered) {
                if (item is AdPlaceholder) {
                    // AdPlaceholder does not override equals, so indexOf matches this exact
                    // instance rather than the first placeholder in the list.
                    val position = mRecyclerViewItemsFiltered.indexOf(item)
                    notifyItemChanged(position)
                }
            }
        }
    }

    // Expects an index from mRecyclerViewItemsFiltered.
    // If we're at the end of mAdsArray, grab the first one
    private fun getNextNativeAd(position: Int): UnifiedNativeAd? {
        if (mAdsArray == null || mAdsArray!!.isEmpty()) {
            return null
        }
        // Maps a row to an ad slot. With OFFSET 1 and 5 ads, upperBound is 4: row 5 gives 2 and
        // row 7 gives 3, while row 9 gives 4, which requests more ads and shows ads[0].
        var adIndex = position / (OFFSET + 1)
        val upperBound = mAdsArray!!.size - 1
        // A negative index also falls back to the first ad, but only an index at or past
        // upperBound triggers a request for more ads.
        if (adIndex < 0 || adIndex >= upperBound) {
            if (adIndex >= upperBound) {
                mAdmobHelper?.requestMoreNativeAds()
            }
            adIndex = 0
        }
        return mAdsArray!![adIndex]
    }

    /**
     * OFFSET + 1 is used as a divisor and as a stride, so values below 1 are taken as 1 (an ad
     * after every event). The new value takes effect at the next setEvents.
     */
    fun setOffset(customOffset: Int) {
        OFFSET = customOffset.coerceAtLeast(1)
        mHasCustomOffset = true
    }

    private fun getOffset(): Int {
        return OFFSET
    }

    fun setEvents(data: ArrayList<EventEntity>) {
        // Because the caller's list is kept by reference, changes the caller makes to it appear
        // only after the next setEvents rebuilds the rows.
        mDataOriginal = data
        mData = data
        generateData()
        // Placeholder positions shift whenever the event count changes, so the whole list is
        // invalidated rather than individual rows.
        notifyDataSetChanged()
    }

    private fun generateData() {
        if (mData.size > 0) {
            mRecyclerViewItemsFiltered.clear()
            mRecyclerViewItemsFiltered.addAll(mData)
            // With OFFSET 1, SHIFT 5 and 10 events, placeholders go in at 5, 7, 9, 11 and 13 as
            // the list grows to 15. One more is appended at 15, and the loop stops at index 17
            // with 16 rows. With fewer than 5 events, no placeholder is added.
            var i = 0
            do {
                // The first ad goes at index SHIFT, then one after every OFFSET items
                val index = i * (getOffset() + 1) + SHIFT

                // Put a placeholder in that index
                if (index < mRecyclerViewItemsFiltered.size) {
                    // Each insert shifts the later rows up by one, which is why the stride is
                    // OFFSET + 1.
                    mRecyclerViewItemsFiltered.add(index, AdPlaceholder())
                } else if (index == mRecyclerViewItemsFiltered.size) {
                    // An index equal to the size appends a trailing ad, so exactly 5 events end
                    // with a placeholder after them.
                    mRecyclerViewItemsFiltered.add(AdPlaceholder())
                }
                i++
            } while (index <= mRecyclerViewItemsFiltered.size)
        } else {
            // With no events there are no ad rows either.
            mRecyclerViewItemsFiltered.clear()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        var holder: RecyclerView.ViewHolder? = null

        // The font is read from preferences only once, using the first parent's context, and every
        // event row shares it afterwards.
        if (mDefaultTypeface == null) {
            mDefaultTypeface =
                Typeface.create(CustomizationHelper.getFontPref(parent.context), Typeface.NORMAL)
        }
        // Any view type other than the ad type gets the event layout.
        if (viewType != NATIVE_AD_VIEW_TYPE) {
            val root = inflater.inflate(R.layout.edit_event_list_item, parent, false)
            holder = EventViewHolder(root)
        } else {
            val adLayout =
                inflater.inflate(R.layout.native_ad_list_item, parent, false)
            holder = NativeAdViewHolder(adLayout)
        }
        return holder!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Uses the holder's current adapter position instead of the position argument; a position
        // past the end of the list is left unbound.
        val pos = holder.adapterPosition
        if (pos < mRecyclerViewItemsFiltered.size) {
            val item = mRecyclerViewItemsFiltered[pos]
            when (holder.itemViewType) {
                EVENT_VIEW_TYPE -> populateEventView(item as EventEntity, holder as EventViewHolder)
                // Receives null while no ads have arrived; notifyAdsLoaded rebinds these rows once
                // ads come in.
                NATIVE_AD_VIEW_TYPE -> (holder as NativeAdViewHolder).bind(
                    getNextNativeAd(
                        pos
                    )
                )
            }
        }
    }


    override fun getItemCount(): Int {
        return mRecyclerViewItemsFiltered.size
    }

    override fun getItemViewType(position: Int): Int {
        // Anything that is not a placeholder is treated as an event.
        return when (mRecyclerViewItemsFiltered[position]) {
            is AdPlaceholder -> NATIVE_AD_VIEW_TYPE
            else -> EVENT_VIEW_TYPE
        }
    }

    private fun populateEventView(event: EventEntity, viewHolder: EventViewHolder) {
        viewHolder.bind(event)
    }

    /**
     * Each view lookup is nullable, so a layout that lacks one of these ids simply leaves that
     * part unset.
     */
    inner class EventViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val ivAlarm: ImageView? = itemView.findViewById(R.id.ivAlarm)
        private val btnEdit: AppCompatImageButton? = itemView.findViewById(R.id.btnEdit)
        private val btnDelete: AppCompatImageButton? = itemView.findViewById(R.id.btnDelete)
        private val eventTitle: TextView? = itemView.findViewById(R.id.eventTitle)

        init {
            // The position is read at click time, so a recycled holder reports the row it
            // currently shows, and the event passed on may be null.
            btnEdit?.setOnClickListener {
                val calendarEvent = getEvent(adapterPosition)
                mListener?.onEditEvent(calendarEvent, adapterPosition)
            }
            btnDelete?.setOnClickListener {
                val calendarEvent = getEvent(adapterPosition)
                mListener?.onDeleteEvent(calendarEvent, adapterPosition)
            }
        }

        /**
         * Every branch sets each visibility explicitly, which clears whatever a recycled holder
         * showed before.
         */
        fun bind(event: EventEntity) {
            //DateTime
            val dateTimeText =
                FormatUtils.getDateTimeTextFor(event, "d MMM yyyy", mContext)

            //Alarm
            if (event.isUserEvent) {
                // The alarm icon shows only for user events that have an alarm set.
                if (event.isAlarmSet) {
                    ivAlarm?.visibility = View.VISIBLE
                } else {
                    ivAlarm?.visibility = View.GONE
                }
            } else {
                ivAlarm?.visibility = View.GONE
            }

            //Title
            eventTitle?.text = "$dateTimeText: ${event.title}"
            eventTitle?.typeface = mDefaultTypeface

            //Edit/Delete Button
            if (event.isUserEvent) {
                //All user created events, can be changed and deleted
                btnEdit?.visibility = View.VISIBLE
                btnDelete?.visibility = View.VISIBLE
            } else if (event.isGoogleEvent) {
                //Only deletion is possible
                btnEdit?.visibility = View.GONE
                btnDelete?.visibility = View.VISIBLE
            } else {
                //Others... can not be deleted
                btnEdit?.visibility = View.GONE
                btnDelete?.visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * These values are returned by getItemViewType, and onCreateViewHolder and
         * onBindViewHolder switch on them.
         */
        const val EVENT_VIEW_TYPE = 0
        const val NATIVE_AD_VIEW_TYPE = 1
    }

    /**
     * Stateless marker that holds one ad slot in the row list; the ad itself is chosen at bind
     * time.
     */
    class AdPlaceholder
}
