/*
 * Shows the stored events as a list, lets the user filter them by month, and sends edit and delete
 * taps through confirmation dialogs to database writes on background threads. At creation, and
 * whenever the reward or subscription status changes, it builds an ad adapter or a no-ads adapter.
 * Adapter taps store the row position in mEditEventPosition, and the dialog listeners later read
 * the event back from that position. observeEvents binds view-model LiveData, copies each emission
 * on a worker thread, then hands it to every existing adapter on the UI thread. After recreation,
 * dialog listeners are reattached by fragment tag, so the tag used to show a dialog must match the
 * tag used to find it.
 */
package com.telrinor.activity

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telrinor.R
import com.telrinor.adapter.EventAdapterNoAds
import com.telrinor.adapter.EventAdapterWithAds
import com.telrinor.adapter.EventsAdapter
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import com.telrinor.dialog.ConfirmEditEventDialog
import com.telrinor.dialog.CreateEventDialog
import com.telrinor.dialog.DeleteEventDialog
import com.telrinor.dialog.EditEventDialog
import com.telrinor.dialog.MonthPickerDialog
import com.telrinor.dialog.RemoveAdsDialog
import com.telrinor.sync.AlarmSchedulerService
import com.telrinor.util.AdmobHelper
import com.telrinor.util.CustomizationHelper
import com.telrinor.util.CustomizationHelper.CustomizationListener
import com.telrinor.util.PlayBillingClient
import com.telrinor.viewmodel.EventViewModel
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAdCallback

import org.threeten.bp.DayOfWeek
import org.threeten.bp.YearMonth

/**
 * Implements CustomizationListener so preference changes reach this screen while
 * mCustomizationHelper's listener is registered.
 */
class EventsActivity : AppCompatActivity(), CustomizationListener {
    /**
     * Registered in onCreate and unregistered in onDestroy; the callbacks at the end of the class
     * only arrive between those two calls.
     */
    private var mCustomizationHelper: CustomizationHelper? = null
    private var mAdmobHelper: AdmobHelper? = null
    private var mToolbar: Toolbar? = null
    /**
     * Built when neither a reward nor a subscription is active. Neither setup method clears the
     * other adapter field, so after a status change both fields can be non-null.
     */
    internal var mAdapter: EventAdapterWithAds? = null
    internal var mAdapterNoAds: EventAdapterNoAds? = null
    private var vmEvents: EventViewModel? = null
    internal var mEventsList: RecyclerView? = null
    /**
     * Null means all events are shown. Set from the month picker or from the restored bundle.
     */
    private var mSelectedMonth: YearMonth? = null
    /**
     * YearMonth.of takes year first, then month (1 to 12); a month outside that range throws.
     * After storing the month, the list is observed again for that month.
     */
    val mpfListener: MonthPickerDialog.OnClickListener = object : MonthPickerDialog.OnClickListener {
        override fun onSubmit(month: Int, year: Int) {
            mSelectedMonth = YearMonth.of(year, month)
            observeEvents()
        }
    }
    /**
     * -1 means no row is pending. Each adapter's edit and delete callbacks set it before opening a
     * dialog; onSaveInstanceState keeps it only when it is above -1.
     */
    internal var mEditEventPosition = -1
    /**
     * Chooses the adapter with the same reward/subscription test used to build it. For example, if
     * neither is active and the position is 2, the event is mAdapter.getEvent(2). A null adapter,
     * a position of -1 or a null event ends here without showing the edit dialog.
     */
    private val confirmEditEventListener: ConfirmEditEventDialog.OnClickListener = object : ConfirmEditEventDialog.OnClickListener {
        override fun onSubmit(updateAll: Boolean) {
            if (!CustomizationHelper.isRewardActive(this@EventsActivity) && !CustomizationHelper.getSubStatus(
                    this@EventsActivity
                )
            ) {
                if (mAdapter == null || mEditEventPosition <= -1) return
                val event: EventEntity? = mAdapter?.getEvent(mEditEventPosition)
                when (event) {
                    null -> return
                    else -> {
                        // Shown under the CreateEventDialog tag, because that is the tag onCreate
                        // uses to find this dialog and cast it to EditEventDialog.
                        val dlg = EditEventDialog(event, updateAll, editEventListener)
                        dlg.show(supportFragmentManager, CreateEventDialog::class.java.name)
                    }
                }
            } else {
                if (mAdapterNoAds == null || mEditEventPosition <= -1) return
                val event: EventEntity? = mAdapterNoAds?.getEvent(mEditEventPosition)
                when (event) {
                    null -> return
                    else -> {
                        val dlg = EditEventDialog(event, updateAll, editEventListener)
                        dlg.show(supportFragmentManager, CreateEventDialog::class.java.name)
                    }
                }
            }
        }
    }
    /**
     * Receives the edited event and the update-all flag; only the event is passed on to
     * updateEvents.
     */
    private val editEventListener: EditEventDialog.OnClickListener = object : EditEventDialog.OnClickListener {
        override fun onSubmit(event: EventEntity, updateAll: Boolean) {
            updateEvents(event)
        }
    }
    /**
     * Null until onCreateOptionsMenu runs; kept so onSubStatusChanged can hide the item later.
     */
    private var mRemoveAdsMenuItem: MenuItem? = null
    /**
     * First visible row saved across recreation; -1 means there is nothing to restore.
     */
    internal var mScrollPosition = -1


    /**
     * Order matters: the view model and mEventsList must exist before an adapter setup runs,
     * because setup sets the list's adapter and calls observeEvents.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)
        mCustomizationHelper = CustomizationHelper(this, this)
        mCustomizationHelper?.registerPrefListener()
        mAdmobHelper = AdmobHelper.getInstance(this)
        vmEvents =
            ViewModelProviders.of(this).get(EventViewModel::class.java)
        mToolbar = findViewById(R.id.toolbar)
        setupToolbar()
        mEventsList = findViewById(R.id.listEvents)
        // The month is restored before an adapter is set up, so the observeEvents call inside
        // setup already filters by it. A saved month 3 and year Y become YearMonth.of(Y, 3).
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("selectedMonth")
                && savedInstanceState.containsKey("selectedYear")
            ) {
                val month = savedInstanceState.getInt("selectedMonth")
                val year = savedInstanceState.getInt("selectedYear")
                mSelectedMonth = YearMonth.of(
                    year, month
                )
            }
            // The fragment manager recreates open dialogs, but their listeners belonged to the old
            // activity. Each one is looked up by its tag and given this instance's listener.
            var dialog = supportFragmentManager.findFragmentByTag(MonthPickerDialog::class.java.getName())
            if (dialog != null) {
                (dialog as MonthPickerDialog).setListener(mpfListener)
            }
            dialog = supportFragmentManager.findFragmentByTag(ConfirmEditEventDialog::class.java.getName())
            if (dialog != null) {
                (dialog as ConfirmEditEventDialog).setListener(confirmEditEventListener)
            }
            dialog = supportFragmentManager.findFragmentByTag(DeleteEventDialog::class.java.getName())
            if (dialog != null) {
                (dialog as DeleteEventDialog).setListener(deleteDialogListener)
            }
            dialog = supportFragmentManager.findFragmentByTag(RemoveAdsDialog::class.java.name)
            if (dialog != null) {
                (dialog as RemoveAdsDialog).setListener(removeAdsListener)
            }
            // The edit dialog is shown with the CreateEventDialog tag.
            dialog = supportFragmentManager.findFragmentByTag(CreateEventDialog::class.java.name)
            if (dialog != null) {
                (dialog as EditEventDialog).setListener(editEventListener)
            }
            // Both values are restored before adapter setup. The confirm and delete listeners need
            // the position, and setup and the observer use the scroll value.
            if (savedInstanceState.containsKey("editEventPosition")) {
                mEditEventPosition = savedInstanceState.getInt("editEventPosition")
            }
            if (savedInstanceState.containsKey("scrollPosition")) {
                mScrollPosition = savedInstanceState.getInt("scrollPosition")
            }
        }
        // An active reward or an active subscription selects the no-ads adapter; otherwise the ad
        // adapter is used.
        if (!CustomizationHelper.isRewardActive(this) && !CustomizationHelper.getSubStatus(this)) {
            setupAdsAdapter()
        } else {
            setupNoAdsAdapter()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mSelectedMonth != null) {
            // The month is stored as two ints because onCreate rebuilds it with YearMonth.of.
            outState.putInt("selectedMonth", mSelectedMonth!!.monthValue)
            outState.putInt("selectedYear", mSelectedMonth!!.year)
        }
        if (mEditEventPosition > -1) {
            outState.putInt("editEventPosition", mEditEventPosition)
        }
        if (mEventsList != null) {
            val layoutManager = mEventsList!!.layoutManager
            if (layoutManager != null) {
                // The cast relies on both setup methods installing a LinearLayoutManager. With no
                // visible row this returns -1 (RecyclerView.NO_POSITION), and -1 is then read back
                // as nothing to restore.
                val scrollPosition = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                outState.putInt("scrollPosition", scrollPosition)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Asks for the subscription status on every resume, so a purchase made elsewhere is
        // checked when the screen returns.
        val playBillingClient = PlayBillingClient.getInstance(application)
        playBillingClient?.checkSubscriptionStatus()
    }

    override fun onDestroy() {
        mCustomizationHelper?.unregisterPrefListener()
        // clear is called only on the ad adapter; the no-ads adapter gets no teardown here.
        if (mAdapter != null) {
            mAdapter!!.clear()
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        updateRewardedAdStatus()
    }

    private fun updateRewardedAdStatus() {
        CustomizationHelper.updateRewardWatchedStatus(this)
    }

    /**
     * Both tap callbacks ignore null events, record the position, then open a confirmation dialog;
     * the send callback does nothing. The adapter gets setOffset(5) before it is attached.
     */
    private fun setupAdsAdapter() {
        mAdapter = EventAdapterWithAds(
            this,
            object : EventsAdapter.OnEventClickListener {
                override fun onEditEvent(event: EventEntity?, position: Int) {
                    when (event) {
                        null -> return
                        else -> {
                            mEditEventPosition = position
                            editEvent(event)
                        }
                    }
                }

                override fun onDeleteEvent(event: EventEntity?, position: Int) {
                    when (event) {
                        null -> return
                        else -> {
                            mEditEventPosition = position
                            deleteEvent(event)
                        }
                    }
                }

                override fun onSendEvent(event: EventEntity?, position: Int) {}
            }
        )
        mAdapter?.setOffset(5)
        mEventsList?.adapter = mAdapter
        // A new LinearLayoutManager is installed on each setup, so any earlier scroll state is
        // reset.
        mEventsList?.setLayoutManager(LinearLayoutManager(this))
        observeEvents()
    }

    /**
     * Unlike the ad setup, this scrolls at once when a position is pending. The observer then
     * scrolls again on the first data and resets mScrollPosition to -1.
     */
    private fun setupNoAdsAdapter() {
        mAdapterNoAds = EventAdapterNoAds(
            this,
            object : EventsAdapter.OnEventClickListener {
                override fun onEditEvent(event: EventEntity?, position: Int) {
                    when (event) {
                        null -> return
                        else -> {
                            mEditEventPosition = position
                            editEvent(event)
                        }
                    }
                }

                override fun onDeleteEvent(event: EventEntity?, position: Int) {
                    when (event) {
                        null -> return
                        else -> {
                            mEditEventPosition = position
                            deleteEvent(event)
                        }
                    }
                }

                override fun onSendEvent(event: EventEntity?, position: Int) {}
            }
        )
        mEventsList?.adapter = mAdapterNoAds
        mEventsList?.setLayoutManager(LinearLayoutManager(this))
        if (mScrollPosition > -1) {
            mEventsList?.getLayoutManager()?.scrollToPosition(mScrollPosition)
        }
        observeEvents()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.edit_events_menu, menu)
        mRemoveAdsMenuItem = menu?.findItem(R.id.actionRemoveAds)
        // Visibility depends only on the subscription; an active reward still leaves the item
        // shown.
        mRemoveAdsMenuItem?.setVisible(!CustomizationHelper.getSubStatus(this))
        return true
    }

    /**
     * Returns true for every item, including unmatched ones. The up arrow is handled by the
     * toolbar navigation listener set in setupToolbar.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionRemoveAds -> {
                val removeAdsDialog = RemoveAdsDialog.getInstance(removeAdsListener)
                removeAdsDialog.show(supportFragmentManager, RemoveAdsDialog::class.java.getName())
            }
            R.id.actionSearch -> {
                val pickerFragment = MonthPickerDialog.getInstance(mpfListener)
                pickerFragment.show(supportFragmentManager, MonthPickerDialog::class.java.getName())
            }
            else -> {}
        }
        return true
    }

    /**
     * Each choice runs only when its flag is true. If both are true, the rewarded ad is shown
     * first and then the purchase flow starts.
     */
    private val removeAdsListener: RemoveAdsDialog.OnClickListener = object : RemoveAdsDialog.OnClickListener {
        override fun onSubmit(
            removeAds: Boolean,
            watchVideoAd: Boolean
        ) {
            handleRewardedAd(watchVideoAd)
            handleRemoveAds(removeAds)
        }
    }

    private fun handleRewardedAd(watchVideoAd: Boolean) {
        if (watchVideoAd) {
            // Earning the reward marks it watched. Closing the ad loads the next rewarded ad so a
            // later request has one ready. A failure to show is only logged.
            mAdmobHelper?.showRewardedAd(this, object : RewardedAdCallback() {
                override fun onUserEarnedReward(item: RewardItem) {
                    Log.d("MainActivity", "User earned a reward!")
                    CustomizationHelper.setRewardWatched(this@EventsActivity)
                }

                override fun onRewardedAdFailedToShow(errorCode: Int) {
                    Log.e("MainActivity", "Rewarded ad failed to show: " + errorCode)
                }

                override fun onRewardedAdClosed() {
                    Log.d("MainActivity", "Ad was closed")
                    mAdmobHelper?.loadRewardedAd(this@EventsActivity)
                }
            })
        }
    }

    /**
     * Starts the subscription purchase; any error message the billing client returns is shown as a
     * long toast.
     */
    private fun handleRemoveAds(removeAds: Boolean) {
        if (removeAds) {
            val playBillingClient: PlayBillingClient? = PlayBillingClient.getInstance(application)
            playBillingClient?.buySubscription(
                this
            ) { errorMessage ->
                Toast.makeText(
                    this,
                    errorMessage,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The event itself is not given to the dialog; confirmEditEventListener reads it again by
     * mEditEventPosition.
     */
    private fun editEvent(event: EventEntity) {
        val editDialog = ConfirmEditEventDialog.getInstance(false, confirmEditEventListener)
        editDialog.show(supportFragmentManager, ConfirmEditEventDialog::class.java.name)
    }

    /**
     * As with editing, the delete listener finds the event by mEditEventPosition, not from this
     * argument.
     */
    private fun deleteEvent(event: EventEntity) {
        val deleteDialog = DeleteEventDialog.getInstance(false, deleteDialogListener)
        deleteDialog.show(supportFragmentManager, DeleteEventDialog::class.java.name)
    }

    private fun closeActivityAfterAd() {
        finish()
    }

    /**
     * Colors the toolbar from preferences and turns on the up arrow, which calls onBackPressed.
     */
    private fun setupToolbar() {
        setSupportActionBar(mToolbar)
        mToolbar?.setBackgroundColor(CustomizationHelper.getBackgroundColor(this))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mToolbar?.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed();
            }
        });
        updateToolbarFont()
    }

    /**
     * Only TextView children of the toolbar get the font, and only when this runs during setup.
     * onTextFontChanged is empty, so a later font change does not reach this toolbar until the
     * activity is created again.
     */
    private fun updateToolbarFont() {
        val customFont = CustomizationHelper.getFontPref(this)
        val font = Typeface.create(customFont, Typeface.NORMAL)
        if (mToolbar == null) return
        val childCount = mToolbar!!.childCount
        var childView: View?
        for (i in 0 until childCount) {
            childView = mToolbar!!.getChildAt(i)
            if (childView is TextView) {
                childView.setTypeface(font)
            }
        }
    }

    /**
     * These appearance callbacks are empty; this screen reads colors and fonts only in
     * setupToolbar at creation.
     */
    override fun onBackgroundColorChanged(color: Int) {}
    override fun onBackgroundImageChanged(image: Uri?) {}
    override fun onTextColorChanged(color: Int) {}
    override fun onEventColorChanged(color: Int) {}
    override fun onThemeChanged() {}
    override fun onTextFontChanged(customFont: String?) {}
    override fun onFirstWeekDayChanged(day: DayOfWeek) {}
    override fun onShowWeekNumberChanged(status: Boolean) {}
    private fun showInterstitialAfterAddEditEvent() {
        mAdmobHelper?.showInterstitialAd(this)
    }

    private val deleteDialogListener: DeleteEventDialog.OnClickListener = object : DeleteEventDialog.OnClickListener {
        override fun onSubmit(deleteAll: Boolean) {
            // The event is looked up here, on the UI thread that owns mAdapter, mAdapterNoAds and
            // mEditEventPosition, so it is the row the user confirmed. Only the DAO delete runs off
            // the main thread. The list is not updated by hand here; the observer in observeEvents
            // refreshes it when the stored data changes.
            val event: EventEntity? = if (!CustomizationHelper.isRewardActive(this@EventsActivity)
                && !CustomizationHelper.getSubStatus(this@EventsActivity)
            ) {
                // Same adapter choice as the edit path: a null adapter, a position of -1 or a null
                // event deletes nothing.
                if (mAdapter == null || mEditEventPosition <= -1) return
                mAdapter?.getEvent(mEditEventPosition)
            } else {
                if (mAdapterNoAds == null || mEditEventPosition <= -1) return
                mAdapterNoAds?.getEvent(mEditEventPosition)
            }
            when (event) {
                null -> return
                else -> Thread {
                    val dbHelper = DBHelper.getInstance(this@EventsActivity)
                    dbHelper?.db?.eventDAO()?.deleteSingleEvent(event)
                }.start()
            }
        }
    }

    private fun observeEvents() {
        // observeEvents runs from both setup methods and the month picker, so it can run many
        // times in one activity. Previous observers are cleared first.
        vmEvents?.clearPreviousObservers(this)
        // Falls back to all events when no month is selected or its data is unavailable
        mSelectedMonth?.let { selectedMonth ->
            vmEvents?.getEventsForMonth(selectedMonth)
                ?.observe(this, Observer { allEvents ->
                    Thread {
                        // The emission is copied into a new list; a null emission becomes an empty
                        // list, so the adapters never receive null.
                        val events = ArrayList<EventEntity>()
                        if (allEvents != null) {
                            events.addAll(allEvents)
                        }
                        // Adapters must be touched on the UI thread. Each adapter that exists gets
                        // the data; after handleAdsSubStatus both may (see there).
                        runOnUiThread {
                            if (mAdapter != null) {
                                mAdapter?.setEvents(events)
                            }
                            if (mAdapterNoAds != null) {
                                mAdapterNoAds?.setEvents(events)
                            }
                            // The saved scroll position is applied with the first data after a
                            // restore and then dropped, so later updates keep the user's scroll.
                            if (mScrollPosition > -1) {
                                mEventsList?.getLayoutManager()
                                    ?.scrollToPosition(mScrollPosition)
                                mScrollPosition = -1
                            }
                        }
                    }
                        .start()
                })
        } ?: run {
            vmEvents?.getAllEvents()
                ?.observe(
                    this,
                    { allEvents ->
                        Thread {
                            // Same handling as the month branch: copy or empty list, update every
                            // existing adapter, then apply any pending scroll once.
                            val events = ArrayList<EventEntity>()
                            if (allEvents != null) {
                                events.addAll(allEvents)
                            }
                            runOnUiThread {
                                if (mAdapter != null) {
                                    mAdapter?.setEvents(events)
                                }
                                if (mAdapterNoAds != null) {
                                    mAdapterNoAds?.setEvents(events)
                                }
                                if (mScrollPosition > -1) {
                                    mEventsList?.getLayoutManager()
                                        ?.scrollToPosition(mScrollPosition)
                                    mScrollPosition = -1
                                }
                            }
                        }.start()
                    })
        }
    }

    /**
     * Runs off the main thread because it uses the DAO directly. The edited event is deleted by
     * its current identity, event_id is then cleared, and getEditedEventsFrom builds the rows that
     * are inserted.
     */
    fun updateEvents(event: EventEntity) {
        Thread {
            val dbHelper = DBHelper.getInstance(this@EventsActivity)
            val eventDAO = dbHelper?.db?.eventDAO()
            // An edit is done as delete plus re-insert. The old row goes first, and then the
            // edited event is inserted again.
            eventDAO?.deleteSingleEvent(event)
            event.event_id = null
            val newEvents = EventEntity.getEditedEventsFrom(event)
            eventDAO?.insertAll(newEvents)
            runOnUiThread {
                // The alarm service is started only after the insert, so it runs against the
                // stored rows; it is started from the UI thread.
                AlarmSchedulerService.startService(
                    this@EventsActivity
                )
            }
        }.start()
    }

    /**
     * A change in reward status rebuilds the adapter that matches the new status.
     */
    override fun onRewardWatchedStatusChanged(status: Boolean) {
        handleAdsSubStatus()
    }

    override fun onAdmobPrefsChanged() {
        mAdmobHelper?.updateAdmobPrefs(this)
    }

    /**
     * A subscription hides the remove-ads item, and the adapter is rebuilt for the new status.
     */
    override fun onSubStatusChanged(status: Boolean) {
        mRemoveAdsMenuItem?.setVisible(!status)
        handleAdsSubStatus()
    }

    /**
     * Redraws whichever adapters exist so rows use the new time format; no data is reloaded.
     */
    override fun onTimeFormatChanged() {
        if (mAdapter != null) {
            mAdapter?.notifyDataSetChanged()
        }
        if (mAdapterNoAds != null) {
            mAdapterNoAds?.notifyDataSetChanged()
        }
    }

    companion object {
        @JvmField
        val TAG = EventsActivity::class.java.simpleName
        /**
         * The intent has no extras, so the screen always opens with no month selected and shows
         * all events.
         */
        fun startActivity(context: Context) {
            val starter = Intent(context, EventsActivity::class.java)
            context.startActivity(starter)
        }
    }
    
    /**
     * Each call builds a new adapter, and that setup calls observeEvents. The adapter field for
     * the other status is left as it is, so the observer keeps feeding it as well.
     */
    private fun handleAdsSubStatus() {
        if (!CustomizationHelper.isRewardActive(this@EventsActivity) && !CustomizationHelper.getSubStatus(this@EventsActivity)) {
            setupAdsAdapter()
        } else {
            setupNoAdsAdapter()
        }
    }
}
