/*
 * Runs the main calendar screen: a month calendar that pages through a range of 25 months, a
 * toolbar showing today's date, a list of events for the selected day or month, and a banner ad.
 * Event data reaches the screen through EventViewModel, and EventsObserver is re-bound whenever
 * the visible month changes. buildMap expands each event over every day it covers, and selectDate
 * and updateEventsList choose which events the list shows. Colours, fonts, week start and ad state
 * come from CustomizationHelper, which calls back into the CustomizationListener methods at the
 * end so the screen can restyle itself. Shared text sent to the app is saved as a note, either
 * parsed as a web page or stored as plain text.
 */
package com.telrinor

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TypefaceSpan
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.ListMenuItemView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.telrinor.activity.EventsActivity
import com.telrinor.activity.MoreAppsActivity
import com.telrinor.activity.SettingsActivity
import com.telrinor.adapter.EventsAdapter
import com.telrinor.calendar.CustomizedDayBinder
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import com.telrinor.dialog.ConfirmEditEventDialog
import com.telrinor.dialog.CreateEventDialog
import com.telrinor.dialog.DeleteEventDialog
import com.telrinor.dialog.EditEventDialog
import com.telrinor.dialog.ExitDialog
import com.telrinor.dialog.MonthPickerDialog
import com.telrinor.dialog.RemoveAdsDialog
import com.telrinor.dialog.SendEventDialog
import com.telrinor.sync.AlarmSchedulerService
import com.telrinor.sync.ScheduleAlarmsWorker
import com.telrinor.sync.StartSyncService
import com.telrinor.util.AdmobHelper
import com.telrinor.util.Constants
import com.telrinor.util.CustomizationHelper
import com.telrinor.util.CustomizationHelper.CustomizationListener
import com.telrinor.util.FormatUtils
import com.telrinor.util.HtmlParserTask
import com.telrinor.util.PlayBillingClient
import com.telrinor.viewmodel.EventViewModel
import com.telrinor.widget.CalendarWidget
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.kizitonwose.calendarview.CalendarView
import com.kizitonwose.calendarview.model.CalendarMonth

import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle

/**
 * Implements CustomizationListener so that preference changes seen by the CustomizationHelper
 * created in onCreate are applied to the views already on screen.
 */
class MainActivity :
    AppCompatActivity(),
    CustomizationListener {

    /**
     * Holds state that lives in the process rather than in one activity instance, so it survives
     * recreation and is seen by any later instance.
     */
    companion object {
        const val TAG: String = "MainActivity"
        /**
         * Month the calendar should show. setupCalendar and onResume read it to centre or restore
         * the calendar, and every scroll, button press or month pick writes it. It stays null
         * until the first calendar setup.
         */
        var SelectedMonth: YearMonth? = null

        /**
         * The two flags are distinct bits, so adding them gives the same value as or-ing them. An
         * existing instance on the back stack is reused and receives the intent in onNewIntent
         * instead of a new copy being created.
         */
        fun startActivity(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(intent)
        }
    }

    /**
     * Date the screen was last drawn for. onResume compares it with the current date to tell when
     * the day has changed while the activity was in the background.
     */
    var mToday = LocalDate.now()
    /**
     * Day picked on the calendar, or null when no day is picked. While it is null the list shows
     * the whole month's events, and it is saved across recreation in ISO form.
     */
    var mSelectedDate: LocalDate? = null
    /**
     * Both bounds are set by setupCalendar before any other use. resetupCalendar replaces them
     * only after the calendar accepts the new range.
     */
    lateinit var mStartMonth: YearMonth
    lateinit var mEndMonth: YearMonth
    /**
     * Maps each day to the events that cover it, in the shape buildMap returns. It is read by
     * getDefaultDayBinder and by updateEventsList. While it is null the binder gets no data and a
     * selected day shows an empty list.
     */
    var mDataMap: HashMap<LocalDate, ArrayList<EventEntity>>? = null

    var mCustomizationHelper: CustomizationHelper? = null

    // views
    var mToolbar: Toolbar? = null
    /**
     * Every view field is nullable and found in onCreate, so callbacks that run before
     * setContentView, or on a layout without the id, do nothing instead of crashing.
     */
    var mCalendarView: CalendarView? = null
    var mMonthTitle: TextView? = null
    var mCalendarBgView: View? = null
    var mCalendarImageBg: ImageView? = null
    var mBtnPrev: ImageButton? = null
    var mBtnNext: ImageButton? = null
    var mEventsList: RecyclerView? = null
    /**
     * Adapter created in setupEventsList; colour and time-format changes only need it to rebind.
     */
    var mAdapter: EventsAdapter? = null
    var mBannerContainer: FrameLayout? = null

    // menu items
    var mEditEventsMenuItem: MenuItem? = null
    /**
     * Menu item references are refreshed on each onCreateOptionsMenu call and stay null until the
     * menu is first built.
     */
    var mShowWeekNumberMenuItem: MenuItem? = null
    var mRemoveAdsMenuItem: MenuItem? = null

    /**
     * Set in setupAdmobHelper; onStart and onStop attach and detach the callbacks below through
     * it.
     */
    private var mAdmobHelper: AdmobHelper? = null
    /**
     * A single callback instance, so the object removed in onStop is the same one added in
     * onStart.
     */
    private val mIntCallback = AdmobIntCallback()

    // ViewModel
    var vmEvents: EventViewModel? = null

    /**
     * Adapter position of the event whose edit or delete dialog is open, or -1 when none is open.
     * It is saved and restored so the listeners can still find the event after recreation.
     */
    internal var mEditEventPosition = -1

    /**
     * Stores only the values that are set: the edit position when it is not -1 and the selected
     * date as an ISO string. onCreate reads the same two keys back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (mEditEventPosition > -1) {
            outState.putInt("editEventPosition", mEditEventPosition)
        }

        val selectedDate = mSelectedDate
        selectedDate?.let {
            val date = selectedDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
            outState.putString("selectedDate", date)
        }
    }

    /**
     * Both inflation hooks route overflow-menu rows (matched by class name, ignoring case) through
     * processOverflowMenu so they take the custom colours. Every other view is built by the
     * default path.
     */
    override fun onCreateView(
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        if (name.contains("listmenuitemview", true)) {
            return processOverflowMenu(context, attrs)
        }

        return super.onCreateView(name, context, attrs)
    }

    /**
     * Same interception as the overload above, for the variant that also receives the parent view.
     */
    override fun onCreateView(
        parent: View?,
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        if (name.contains("listmenuitemview", true)) {
            return processOverflowMenu(context, attrs)
        }

        return super.onCreateView(parent, name, context, attrs)
    }

    /**
     * The exit dialog is shown only when it is enabled, there is no subscription, no reward period
     * is active and banner ads are on. In every other case the back press goes through as normal.
     */
    override fun onBackPressed() {
        val shouldShowDialog = CustomizationHelper.shouldShowExitDialog(this)
        val isRewardActive = CustomizationHelper.isRewardActive(this)
        val isAdEnabled = CustomizationHelper.isBannerEnabled(this)
        val subStatus = CustomizationHelper.getSubStatus(this)
        if (shouldShowDialog && !subStatus && !isRewardActive && isAdEnabled) {
            ExitDialog.getInstance().show(supportFragmentManager, ExitDialog::class.java.name)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Builds the overflow row directly and recolours it each time the layout changes, because the
     * inner views it styles exist only after layout. If construction throws, null is returned and
     * the inflater creates the view in its default way.
     */
    private fun processOverflowMenu(context: Context, attrs: AttributeSet): View? {
        val bgColor = CustomizationHelper.getBackgroundColor(context)
        val textColor = CustomizationHelper.getFontColor(context)

        var view: View? = null
        try {
            view = ListMenuItemView(context, attrs)
            // On every layout pass each LinearLayout child gets the themed background. Then each
            // AppCompatTextView inside its RelativeLayout children gets the font colour, so the
            // rows still look right after a menu re-layout.
            view.rootView?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    (v as? ViewGroup)?.children?.forEach {
                        if (it is LinearLayout) {
                            // On Lollipop and later a gray ripple is drawn over the background
                            // colour and clipped to the rounded mask. Older versions have no
                            // RippleDrawable and get a plain colour.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                val maskDrawable = getRippleMask(bgColor)
                                val rippleDrawable = RippleDrawable(
                                    ColorStateList.valueOf(Color.GRAY),
                                    ColorDrawable(bgColor),
                                    maskDrawable
                                )
                                it.background = rippleDrawable
                            } else {
                                it.setBackgroundColor(bgColor)
                            }

                            it.children.forEach { item ->
                                if (item is RelativeLayout) {
                                    item.children.forEach { it2 ->
                                        if (it2 is AppCompatTextView) {
                                            it2.setTextColor(textColor)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return view
    }

    /**
     * Returns a rounded-rectangle drawable used as the ripple mask, which limits the ripple to
     * that shape.
     */
    private fun getRippleMask(color: Int): ShapeDrawable {
        // There are eight values, an x and a y radius for each of the four corners, each 3 pixels.
        // Passing null for the inset and inner radii gives a solid shape with no hole.
        val outerRadius = floatArrayOf(3f, 3f, 3f, 3f, 3f, 3f, 3f, 3f)
        val r = RoundRectShape(outerRadius, null, null)
        val shapeDrawable = ShapeDrawable(r)
        shapeDrawable.paint.color = color
        return shapeDrawable
    }

    /**
     * Only text/plain ACTION_SEND intents are handled, and only when they carry EXTRA_TEXT. Any
     * other intent, or a null one, is ignored.
     */
    private fun handleSendAction(intent: Intent?) {
        if (intent != null && (Intent.ACTION_SEND == intent.action) && "text/plain" == intent.type) {
            val note = intent.getStringExtra(Intent.EXTRA_TEXT)
            note?.let {
                // Ads, the database and billing are initialized before the note is added, so a
                // shared note does not wait for the rest of onCreate to have run.
                init()
                addNote(note)
            }
        }
    }

    /**
     * Since startActivity uses SINGLE_TOP, text shared while this screen is already on top arrives
     * here instead of in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSendAction(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The shared text is handled before the layout is inflated, so a note can be saved even
        // though the views are not ready yet.
        handleSendAction(intent)
        // Dialog fragments are recreated by the FragmentManager after a configuration change, but
        // the listener objects they hold are not. Each shown dialog is therefore found by its tag
        // and given this instance's listener again.
        savedInstanceState?.let {
            val fm = supportFragmentManager
            (fm.findFragmentByTag(MonthPickerDialog::class.java.name) as? MonthPickerDialog)?.setListener(
                mpfListener
            )
            (
                fm.findFragmentByTag(
                    ConfirmEditEventDialog::class.java.name
                ) as? ConfirmEditEventDialog
            )?.setListener(confirmEditEventListener)
            // The edit position is restored before the dialogs that depend on it can report back.
            if (it.containsKey("editEventPosition")) {
                mEditEventPosition = it.getInt("editEventPosition")
            }

            (
                fm.findFragmentByTag(
                    DeleteEventDialog::class.java.name
                ) as? DeleteEventDialog
            )?.setListener(confirmDeleteListener)

            (
                fm.findFragmentByTag(
                    RemoveAdsDialog::class.java.name
                ) as? RemoveAdsDialog
            )?.setListener(removeAdsListener)

            // The add and the edit dialog are both shown with the CreateEventDialog tag.
            when (val dialog = fm.findFragmentByTag(CreateEventDialog::class.java.name)) {
                is CreateEventDialog -> dialog.setListener(AddEventListener(this))
                is EditEventDialog -> dialog.setListener(confirmEditEventListener.editEventListener)
            }

            // Parses the ISO string written by onSaveInstanceState. A missing key leaves the
            // selection null.
            if (it.containsKey("selectedDate")) {
                val date = it.getString("selectedDate")
                mSelectedDate = LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE)
            }
        }

        // The theme must be set before setContentView, because views take their attributes from
        // the theme when they are inflated.
        setTheme(CustomizationHelper.getCurrentThemeResId(this))
        setContentView(R.layout.activity_main)
        // The view model is scoped to this activity, so it survives rotation and its LiveData
        // keeps its data.
        vmEvents = ViewModelProviders.of(this).get(EventViewModel::class.java)

        // Starts background sync, the widget alarm and a widget refresh on every creation, then
        // queues the alarm scheduling work.
        setupSystemProcesses()
        ScheduleAlarmsWorker.enqueueAlarmScheduleRequest(this)

        // Passes this as the listener, so every preference callback at the end of this class runs
        // on this instance until onDestroy unregisters it.
        mCustomizationHelper = CustomizationHelper(this, this)
        mCustomizationHelper?.registerPrefListener()

        mToolbar = findViewById(R.id.toolbar)
        mBtnPrev = findViewById(R.id.btnPrev)
        mBtnNext = findViewById(R.id.btnNext)
        mMonthTitle = findViewById(R.id.tvMonth)
        mCalendarBgView = findViewById(R.id.viewCalendarBg)
        mCalendarImageBg = findViewById(R.id.imageCalendarBg)
        mCalendarView = findViewById(R.id.calendarView)
        mEventsList = findViewById(R.id.listEvents)
        mBannerContainer = findViewById(R.id.adBannerContainer)

        // Turns off nested scrolling for the event list below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mEventsList?.isNestedScrollingEnabled = false
        }

        // Order matters: the toolbar title must exist before its font is set, and the day binder
        // set in setupCalendar is created before the event list is filled.
        setupToolbar()
        setupWeekDaysHeader()
        setupCalendar()
        setupEventsList()

        // Observation starts with the real current month, even when setupCalendar has centred the
        // calendar on a stored SelectedMonth.
        val now = YearMonth.of(LocalDate.now().year, LocalDate.now().monthValue)
        observeEvents(now)
        setupAdmobHelper()
        // Asks for the menu to be rebuilt so that onCreateOptionsMenu sets up the item visibility
        // and fonts.
        invalidateOptionsMenu()
    }

    /**
     * Fetches the shared AdmobHelper and shows a banner at once. onResume and the helper callbacks
     * rebuild the banner later.
     */
    private fun setupAdmobHelper() {
        mAdmobHelper = AdmobHelper.getInstance(this)
        setupBannerView()
    }

    /**
     * Empties the container first so that at most one banner is shown.
     */
    private fun setupBannerView() {
        mBannerContainer?.removeAllViews()
        val adWidth = getBannerWidth()
        // A view can have only one parent, so the banner is taken out of any container it was in
        // before being added here.
        mAdmobHelper?.getBannerView(adWidth, this)?.let { adView ->
            (adView.parent as? ViewGroup)?.removeView(adView)
            mBannerContainer?.addView(adView)
        }
    }

    /**
     * Returns the banner width in dp, using the container's width once it is laid out and the
     * screen width before that. For example, 1080 px at density 2.75 gives 392 (392.7 truncated).
     */
    private fun getBannerWidth(): Int {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        // The width is null when there is no container and 0 before the first layout; either case
        // falls back to the full display width.
        var adWidthPixels = mBannerContainer?.width?.toFloat()
        if (adWidthPixels == null || adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        return (adWidthPixels / density).toInt()
    }

    /**
     * Stops preference callbacks before the activity goes away; the listener was registered in
     * onCreate.
     */
    override fun onDestroy() {
        mCustomizationHelper?.unregisterPrefListener()
        super.onDestroy()
    }

    /**
     * Rechecks the subscription and rebuilds the banner every time the screen returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        // check subscription status
        PlayBillingClient.getInstance(application)?.checkSubscriptionStatus()

        setupBannerView()

        val today = LocalDate.now()
        // When the day has changed since the last check, the title, the calendar range and the
        // today marker are refreshed and the widget is told to redraw. updateTodayOnCalendar must
        // run before mToday is updated, because it reads the old value as yesterday.
        if (mToday != today) {
            updateToolbarTitle()
            setupCalendar()
            updateTodayOnCalendar()
            mToday = today

            // update widget
            CalendarWidget.notifyWidgetDataChanged(this)
        } else {
            // On the same day, the calendar just scrolls back to the month last recorded in
            // SelectedMonth.
            SelectedMonth?.let { mCalendarView?.scrollToMonth(it) }
        }
    }

    /**
     * Ad callbacks are registered only while the activity is visible, and onStop removes the same
     * instances.
     */
    override fun onStart() {
        super.onStart()
        mAdmobHelper?.addAdmobHelperCallback(mAdmobHelperCallback)
        mAdmobHelper?.addInterstitialCallback(mIntCallback)
        updateRewardedAdStatus()
    }

    override fun onStop() {
        mAdmobHelper?.removeAdmobHelperCallback(mAdmobHelperCallback)
        mAdmobHelper?.removeInterstitialCallback(mIntCallback)
        super.onStop()
    }

    /**
     * Shows the edit menu item only while there is at least one user event. It is called on every
     * menu build because the item reference changes each time.
     */
    private fun observeUserEvent() {
        vmEvents?.userEvents?.observe(
            this,
            object : Observer<List<EventEntity>> {
                override fun onChanged(rows: List<EventEntity>?) {
                    mEditEventsMenuItem?.isVisible = rows != null && rows.isNotEmpty()
                }
            }
        )
    }

    /**
     * Before a new EventsObserver bound to the given month is attached, the view model is asked to
     * drop the observers left over from earlier months.
     */
    private fun observeEvents(month: YearMonth) {
        vmEvents?.clearPreviousObservers(this)
        vmEvents?.getEventsForMonth(month)?.observe(this, EventsObserver(this, month))
    }

    /**
     * Indexes events by every day they span, from start to end inclusive. For example, an event
     * ending two days after it starts appears under three keys, and each day's list holds the same
     * event object.
     */
    internal fun buildMap(events: List<EventEntity>): HashMap<LocalDate, ArrayList<EventEntity>> {
        val map = HashMap<LocalDate, ArrayList<EventEntity>>()
        for (event in events) {
            val startDate = event.start_date
            val endDate = event.end_date

            // Events with a missing date, or with an end before their start, are skipped and do
            // not appear anywhere in the map.
            if (startDate != null && endDate != null && (startDate == endDate || endDate.isAfter(startDate))) {
                var date: LocalDate = startDate

                // Loops while the date is on or before the end date, so single-day events get
                // exactly one entry.
                while (date == endDate || date.isBefore(endDate)) {
                    // On the first hit for a day an empty list is created and then filled; later
                    // events for that day are appended in input order.
                    if (map.containsKey(date)) {
                        val dayEvents = map[date]
                        dayEvents?.add(event)
                    } else {
                        map[date] = ArrayList()
                        val dayEvents = map[date]
                        dayEvents?.add(event)
                    }
                    date = date.plusDays(1)
                }
            }
        }
        return map
    }

    /**
     * Lets CustomizationHelper update the stored reward state each time the screen starts.
     */
    private fun updateRewardedAdStatus() {
        CustomizationHelper.updateRewardWatchedStatus(this)
    }

    /**
     * Builds the menu and keeps references to the items whose visibility or title changes later.
     * The method always returns true, so the menu is always shown.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)

        mRemoveAdsMenuItem = menu?.findItem(R.id.actionRemoveAds)
        // Remove Ads is hidden once a subscription is active; onSubStatusChanged keeps it in step
        // afterwards.
        mRemoveAdsMenuItem?.isVisible = !CustomizationHelper.getSubStatus(this)

        mEditEventsMenuItem = menu?.findItem(R.id.actionEdit)
        // Starts hidden, and the user-event observer then shows it when events exist.
        mEditEventsMenuItem?.isVisible = false
        observeUserEvent()

        mShowWeekNumberMenuItem = menu?.findItem(R.id.actionShowWeekNumber)
        updateMenuItemTitle()

        // Every item title is wrapped in a span that uses the preferred font family, since menu
        // items do not take the toolbar's typeface.
        val fontPref = CustomizationHelper.getFontPref(this)
        val size = menu?.size() ?: 0
        for (i in 0 until size) {
            menu?.getItem(i)?.let { item ->
                val s = SpannableString(item.title)
                // The span covers the whole title. INCLUSIVE_EXCLUSIVE extends it over text
                // inserted at the start but not over text added at the end.
                s.setSpan(TypefaceSpan(fontPref), 0, item.title.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                item.title = s
            }
        }

        return true
    }

    /**
     * Forces More Apps to be visible every time the menu is prepared, whatever the menu resource
     * says.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.actionMoreApps)?.isVisible = true
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Each handled item returns true. Unknown ids return false so that default handling can still
     * run.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionSearch -> {
                val mpf = MonthPickerDialog.getInstance(mpfListener)
                mpf.show(supportFragmentManager, MonthPickerDialog::class.java.name)
                return true
            }

            R.id.actionShowWeekNumber -> {
                val state = CustomizationHelper.getShowWeekNumber(this)
                // Flips the stored week-number preference and relabels the item to offer the
                // opposite action.
                CustomizationHelper.setShowWeekNumber(!state, this)
                updateMenuItemTitle()
                return true
            }

            R.id.actionAdd -> {
                addEvent()
                return true
            }

            R.id.actionEdit -> {
                EventsActivity.startActivity(this)
                return true
            }

            R.id.actionRemoveAds -> {
                RemoveAdsDialog.getInstance(removeAdsListener)
                    .show(supportFragmentManager, RemoveAdsDialog::class.java.name)
                return true
            }

            R.id.actionMoreApps -> {
                MoreAppsActivity.startActivity(this)
                return true
            }

            R.id.actionSettings -> {
                SettingsActivity.startActivity(this)
                return true
            }

            R.id.actionShare -> {
                shareAppLink()
                return true
            }
        }

        return false
    }

    /**
     * A dialog can ask for both actions at once; the rewarded video is started first, then the
     * subscription purchase.
     */
    private val removeAdsListener = object : RemoveAdsDialog.OnClickListener {
        override fun onSubmit(removeAds: Boolean, watchVideoAd: Boolean) {
            handleRewardedAd(watchVideoAd)
            handleRemoveAds(removeAds)
        }
    }

    /**
     * Shows a rewarded ad only when it was requested.
     */
    private fun handleRewardedAd(watchVideoAd: Boolean) {
        if (watchVideoAd) {
            mAdmobHelper?.showRewardedAd(
                this,
                object : RewardedAdCallback() {
                    override fun onUserEarnedReward(reward: RewardItem) {
                        Log.d(TAG, "User earned a reward!")
                        // Saving the reward state lets the ad checks in onBackPressed and the
                        // reward callback treat the user as ad-free.
                        CustomizationHelper.setRewardWatched(this@MainActivity)
                    }

                    override fun onRewardedAdFailedToShow(errorCode: Int) {
                        Log.e(TAG, "Rewarded ad failed to show: $errorCode")
                    }

                    override fun onRewardedAdClosed() {
                        Log.d(TAG, "Ad was closed")
                        // Loads the next rewarded ad as soon as this one closes, so another can be
                        // shown later.
                        mAdmobHelper?.loadRewardedAd(this@MainActivity)
                    }
                }
            )
        }
    }

    /**
     * Starts the subscription purchase; any message the billing client returns is shown as a long
     * toast.
     */
    private fun handleRemoveAds(removeAds: Boolean) {
        if (removeAds) {
            PlayBillingClient.getInstance(application)?.buySubscription(this) { msg ->
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Single instances reused for every dialog and passed to them again after recreation. They act
     * on the event at mEditEventPosition.
     */
    private var confirmEditEventListener = ConfirmEditListener(this)

    private var confirmDeleteListener = DeleteEventListener(this)

    /**
     * Queues sync work, sets the widget update alarm and refreshes the widget.
     */
    private fun setupSystemProcesses() {
        StartSyncService.enqueueUpdateWorkRequest(this)
        AlarmSchedulerService.startWidgetUpdateAlarm(this)
        CalendarWidget.notifyWidgetDataChanged(this)
    }

    /**
     * The toolbar becomes the action bar first, so the title calls that follow go to
     * supportActionBar.
     */
    private fun setupToolbar() {
        setSupportActionBar(mToolbar)
        updateToolbarTitle()
        mToolbar?.setBackgroundColor(CustomizationHelper.getBackgroundColor(this))
        updateToolbarFont()
    }

    /**
     * Toolbar makes its title and subtitle TextViews only once they are set, so this runs after
     * updateToolbarTitle and changes the typeface of whatever TextView children exist then.
     */
    private fun updateToolbarFont() {
        val fontColor = CustomizationHelper.getFontColor(this)
        mToolbar?.setTitleTextColor(fontColor)
        mToolbar?.setSubtitleTextColor(fontColor)

        // set font
        val pref = CustomizationHelper.getFontPref(this)
        // Creates the typeface from the stored font family name, in normal style.
        val font = Typeface.create(pref, Typeface.NORMAL)
        mToolbar?.let {
            for (i in 0 until it.childCount) {
                val child = it.getChildAt(i)
                if (child is TextView) {
                    child.typeface = font
                }
            }
        }
    }

    /**
     * Shows today's full weekday name and date in the current country's locale.
     */
    private fun updateToolbarTitle() {
        val currentCountry = Constants.getCurrentCountry()
        val currentDate = LocalDate.now()
        val dayName = currentDate.format(DateTimeFormatter.ofPattern("EEEE", currentCountry))
        val date = currentDate.format(
            DateTimeFormatter.ofPattern(
                FormatUtils.getToolbarDateFormatPattern(),
                currentCountry
            )
        )

        val config = this.resources.configuration

        // Portrait splits the weekday and date into title and subtitle. Landscape joins them in
        // the title and blanks the subtitle, because there is less height.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            supportActionBar?.title = FormatUtils.firstLetterUpperCase(dayName)
            supportActionBar?.subtitle = date
        } else {
            supportActionBar?.title = "${FormatUtils.firstLetterUpperCase(dayName)}, $date"
            supportActionBar?.subtitle = ""
        }
    }

    /**
     * Fills the seven header labels with short weekday names in calendar order.
     */
    private fun setupWeekDaysHeader() {
        val pref = CustomizationHelper.getFirstDayOfWeek(this)
        val list: MutableList<String> = ArrayList(7)
        val currentCountry = Constants.getCurrentCountry()

        // Only a Monday preference gives a Monday-first order. Any other value gives a
        // Sunday-first header.
        if (pref == DayOfWeek.MONDAY) {
            list.add(
                0,
                FormatUtils.firstLetterUpperCase(
                    DayOfWeek.MONDAY.getDisplayName(TextStyle.SHORT, currentCountry)
                )
            )
            list.add(
                1,
                FormatUtils.firstLetterUpperCase(
                    DayOfWeek.TUESDAY.getDisplayName(TextStyle.SHORT, currentCountry)
                )
            )
            list.add(
                2,
                FormatUtils.firstLetterUpperCase(
                    DayOfWeek.WEDNESDAY.getDisplayName(TextStyle.SHORT, currentCountry)
                )
            )
            list.add(
                3,
                FormatUtils.firstLetterUpperCase(
                    DayOfWeek.THURSDAY.getDisplayName(TextStyle.SHORT, currentCountry)
                )
            )
            list.add(
                4,
                FormatUtils.firstLetterUpperCase(
                    DayOfWeek.FRIDAY.getDisplayName(TextStyle.SHORT, currentCountry)
                )
            )
            list.add(
                5,
                FormatUtils.firstLetterUpperCase(
                    DayOfWeek.SATURDAY.getDisplayName(TextStyle.SHORT, currentCountry)
                )
            )
            list.add(
                6,
                FormatUtils.firstLetterUpperCase(
                    DayOfWeek.SUNDAY.getDisplayName(TextStyle.SHORT, currentCountry)
                )
            )
        } else {
            list.add(
                0,
                FormatUtils.firstLetterUpperCase(
                    DayOfWeek.SUNDAY.getDisplayName(TextStyle.SHORT, currentCountry)
                )
            )
            list.add(
                1,
                FormatUtils.firstLetterUpperCase(
                    DayOfWeek.MONDAY.getDisplayName(TextStyle.SHORT, currentCountry)
                )
            )
            list.add(
                2,
                FormatUtils.firstLetterUpperCase(
                    DayOfWeek.TUESDAY.getDisplayName(TextStyle.SHORT, currentCountry)
                )
            )
            list.add(
                3,
                FormatUtils.firstLetterUpperCase(
                    DayOfWeek.WEDNESDAY.getDisplayName(TextStyle.SHORT, currentCountry)
                )
            )
            list.add(
                4,
                FormatUtils.firstLetterUpperCase(
                    DayOfWeek.THURSDAY.getDisplayName(TextStyle.SHORT, currentCountry)
                )
            )
            list.add(
                5,
                FormatUtils.firstLetterUpperCase(
                    DayOfWeek.FRIDAY.getDisplayName(TextStyle.SHORT, currentCountry)
                )
            )
            list.add(
                6,
                FormatUtils.firstLetterUpperCase(
                    DayOfWeek.SATURDAY.getDisplayName(TextStyle.SHORT, currentCountry)
                )
            )
        }

        (findViewById<View>(R.id.day1Title) as TextView).text = list[0]
        (findViewById<View>(R.id.day2Title) as TextView).text = list[1]
        (findViewById<View>(R.id.day3Title) as TextView).text = list[2]
        (findViewById<View>(R.id.day4Title) as TextView).text = list[3]
        (findViewById<View>(R.id.day5Title) as TextView).text = list[4]
        (findViewById<View>(R.id.day6Title) as TextView).text = list[5]
        (findViewById<View>(R.id.day7Title) as TextView).text = list[6]

        // Colours the header from the current preference, and setWeekDaysHeaderTextColor repaints
        // it again on later changes.
        val fontColor = CustomizationHelper.getFontColor(this)
        setWeekDaysHeaderTextColor(fontColor)
    }

    /**
     * Sets the same text colour on all seven weekday labels.
     */
    private fun setWeekDaysHeaderTextColor(color: Int) {
        (findViewById<View>(R.id.day1Title) as TextView).setTextColor(color)
        (findViewById<View>(R.id.day2Title) as TextView).setTextColor(color)
        (findViewById<View>(R.id.day3Title) as TextView).setTextColor(color)
        (findViewById<View>(R.id.day4Title) as TextView).setTextColor(color)
        (findViewById<View>(R.id.day5Title) as TextView).setTextColor(color)
        (findViewById<View>(R.id.day6Title) as TextView).setTextColor(color)
        (findViewById<View>(R.id.day7Title) as TextView).setTextColor(color)
    }

    /**
     * Creates a fresh binder over the current mDataMap whose day taps go to selectDate. Callers
     * that replace the binder must apply any style change to the new instance.
     */
    private fun getDefaultDayBinder(): CustomizedDayBinder {
        return CustomizedDayBinder(
            this,
            mDataMap,
            object : CustomizedDayBinder.OnSelectDateListener {
                override fun onSelectDate(date: LocalDate) {
                    selectDate(date)
                }
            }
        )
    }

    /**
     * Installs a new binder, sets the calendar range, colours the background and wires month
     * scrolling and the arrow buttons. onResume calls it again after a date change.
     */
    private fun setupCalendar() {
        val pref = CustomizationHelper.getFirstDayOfWeek(this)
        mCalendarView?.dayBinder = getDefaultDayBinder()

        // The range is centred on the stored month when there is one and on the current month
        // otherwise.
        val currentMonth = SelectedMonth ?: YearMonth.now()
        // Twelve months on each side gives 25 pages; changeMonthArrayIfNeeded recentres when
        // either end is reached.
        mStartMonth = currentMonth.minusMonths(12)
        mEndMonth = currentMonth.plusMonths(12)
        mCalendarView?.setup(mStartMonth, mEndMonth, pref)

        // The centred month is recorded so that onResume can return to it.
        SelectedMonth = currentMonth
        mCalendarView?.scrollToMonth(currentMonth)
        updateMonthHeaderText(currentMonth)

        val bgColor = CustomizationHelper.getBackgroundColor(this)
        mCalendarBgView?.setBackgroundColor(bgColor)
        setCalendarImageBg()

        // On each month change the listener updates the header, recentres at the range edges,
        // observes the new month's events and clears the day selection, so the list then shows the
        // whole month.
        mCalendarView?.monthScrollListener = { month ->
            SelectedMonth = month.yearMonth

            updateMonthHeaderText(month.yearMonth)
            changeMonthArrayIfNeeded(month)

            observeEvents(month.yearMonth)
            selectDate(null)
        }

        // The arrows move one month from the first visible month and record the target before the
        // smooth scroll begins. Nothing happens when no month is visible.
        mBtnPrev?.setOnClickListener {
            val visibleMonth = mCalendarView?.findFirstVisibleMonth()?.yearMonth
            if (visibleMonth != null) {
                val prevMonth = visibleMonth.minusMonths(1)
                SelectedMonth = prevMonth
                mCalendarView?.smoothScrollToMonth(prevMonth)
            }
        }
        mBtnNext?.setOnClickListener {
            val visibleMonth = mCalendarView?.findFirstVisibleMonth()?.yearMonth
            if (visibleMonth != null) {
                val nextMonth = visibleMonth.plusMonths(1)
                SelectedMonth = nextMonth
                mCalendarView?.smoothScrollToMonth(nextMonth)
            }
        }
    }

    /**
     * Loads the chosen background image, center-cropped with Glide, and returns early. With no
     * image or no view the image is cleared instead.
     */
    private fun setCalendarImageBg() {
        val imgUri = CustomizationHelper.getBackgroundImage(this)
        imgUri?.let { uri ->
            mCalendarImageBg?.let {
                val requestOption = RequestOptions.centerCropTransform()
                // handled is true whenever Glide returns a target, so this path returns before the
                // clearing line.
                val handled = Glide.with(this).setDefaultRequestOptions(requestOption).load(uri)
                    .into(it) != null
                if (handled) return
            }
        }

        // Clears any earlier background when no custom image is chosen.
        mCalendarImageBg?.setImageBitmap(null)
    }

    /**
     * Opens the create dialog only for a selected date; otherwise a toast asks the user to pick a
     * date first.
     */
    private fun addEvent() {
        val visibleMonth = mCalendarView?.findFirstVisibleMonth()
        val selectedDate = mSelectedDate
        // The check compares the selected date's month number with that of the first visible
        // month.
        if (selectedDate == null ||
            selectedDate.monthValue != visibleMonth?.month
        ) {
            Toast.makeText(this, R.string.select_date_first, Toast.LENGTH_LONG).show()
        } else {
            CreateEventDialog.getInstance(selectedDate, AddEventListener(this))
                .show(supportFragmentManager, CreateEventDialog::class.java.name)
        }
    }

    /**
     * Rebuilds the range when the user reaches its first or last month. For example, if the range
     * runs from M-12 to M+12, reaching M+12 makes a new range from M to M+24.
     */
    private fun changeMonthArrayIfNeeded(calendarMonth: CalendarMonth) {
        val month = calendarMonth.yearMonth
        if (month == mStartMonth || month == mEndMonth) {
            resetupCalendar(month)
        }
    }

    /**
     * Redraws yesterday's and today's cells so the today highlight moves.
     */
    private fun updateTodayOnCalendar() {
        val yesterday = mToday
        mToday = LocalDate.now()
        mCalendarView?.notifyDateChanged(yesterday)
        mCalendarView?.notifyDateChanged(mToday)
    }

    /**
     * Wires the list's edit, send and delete actions to their dialogs, attaches a vertical list
     * and fills it.
     */
    private fun setupEventsList() {
        val eventClickListener = object : EventsAdapter.OnEventClickListener {
            // Edit and delete record the adapter position first, because their listeners act on
            // mEditEventPosition after the dialog closes. The recurring flag lets each dialog
            // offer its choices for recurring events.
            override fun onEditEvent(event: EventEntity?, position: Int) {
                event?.let {
                    mEditEventPosition = position
                    val cedf =
                        ConfirmEditEventDialog.getInstance(event.isRecurring, confirmEditEventListener)
                    cedf.show(supportFragmentManager, ConfirmEditEventDialog::class.java.name)
                }
            }

            override fun onSendEvent(event: EventEntity?, position: Int) {
                event?.let {
                    SendEventDialog.getInstance(it).show(
                        supportFragmentManager,
                        SendEventDialog::class.java.name
                    )
                }
            }

            override fun onDeleteEvent(event: EventEntity?, position: Int) {
                event?.let {
                    mEditEventPosition = position
                    val ddf = DeleteEventDialog.getInstance(it.isRecurring, confirmDeleteListener)
                    ddf.show(supportFragmentManager, DeleteEventDialog::class.java.name)
                }
            }
        }

        // The adapter is created once here; later updates go through setEvents or resetEvents.
        mAdapter = EventsAdapter(eventClickListener)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mEventsList?.layoutManager = layoutManager
        mEventsList?.adapter = mAdapter

        updateEventsList()
    }

    /**
     * Runs UpdateEventsTask on a new thread so the main thread is not blocked; all is passed to
     * the task unchanged.
     */
    internal fun updateEvents(event: EventEntity, all: Boolean) {
        val updateEventsThread = Thread(UpdateEventsTask(this, all, event))
        updateEventsThread.start()
        Log.d("threads", "update event thread started")
    }

    /**
     * Shows a selected day's events from mDataMap, or the month's events from the view model when
     * no day is selected.
     */
    private fun updateEventsList() {
        val selectedDate = mSelectedDate
        val events = if (selectedDate != null) {
            mDataMap?.get(selectedDate)
        } else {
            vmEvents?.getAllEventsForCurrentMonth()
        }

        // The events are sorted by time into a new list before being handed to the adapter. When
        // no events are found the adapter is reset and the list is empty.
        events?.let {
            val sortedEvents = events.sortedWith(EventEntity.eventTimeComparator)
            val eventsList = ArrayList<EventEntity>()
            eventsList.addAll(sortedEvents)
            mAdapter?.setEvents(eventsList)
        } ?: mAdapter?.resetEvents()
    }

    /**
     * Sets or clears the selected day. Passing null clears the selection and shows the whole
     * month.
     */
    internal fun selectDate(date: LocalDate?) {
        try {
            // The binder is told the new date, then both the old and new cells are redrawn so the
            // highlight moves. If the binder is not a CustomizedDayBinder, the cast throws and the
            // error is only logged.
            val oldDate = mSelectedDate
            mSelectedDate = date
            (mCalendarView?.dayBinder as CustomizedDayBinder).setSelectedDate(mSelectedDate)
            oldDate?.let { mCalendarView?.notifyDateChanged(it) }
            mSelectedDate?.let { mCalendarView?.notifyDateChanged(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs even when the calendar update failed, so the list always matches mSelectedDate.
        updateEventsList()
    }

    /**
     * Keeps the banner in step with the ad helper: it is rebuilt when the helper is created and
     * removed when the helper is destroyed.
     */
    private val mAdmobHelperCallback = object : AdmobHelper.AdmobHelperCallback {
        override fun onCreateAdmobInstance() {
            setupBannerView()
        }

        override fun onDestroyAdmobInstance() {
            mBannerContainer?.removeAllViews()
        }
    }

    /**
     * Sends the month and year picked in the dialog to jumpToMonth.
     */
    private val mpfListener = object : MonthPickerDialog.OnClickListener {
        override fun onSubmit(month: Int, year: Int) {
            jumpToMonth(month, year)
        }
    }

    /**
     * The title names the action the item performs: "off" while week numbers are shown and "on"
     * while they are hidden.
     */
    private fun updateMenuItemTitle() {
        val state = CustomizationHelper.getShowWeekNumber(this)
        if (state) {
            mShowWeekNumberMenuItem?.setTitle(R.string.week_number_off)
        } else {
            mShowWeekNumberMenuItem?.setTitle(R.string.week_number_on)
        }
    }

    /**
     * Shows the month name and year with the first letter in upper case.
     */
    private fun updateMonthHeaderText(month: YearMonth) {
        val name = FormatUtils.getMonthName(month.month) + " " + month.year.toString()
        mMonthTitle?.text = FormatUtils.firstLetterUpperCase(name)
    }

    /**
     * Expects month in 1..12; YearMonth.of throws for other values.
     */
    private fun jumpToMonth(month: Int, year: Int) {
        val yearMonth = YearMonth.of(year, month)
        SelectedMonth = yearMonth

        // Months outside the current 25-month range need a rebuilt range centred on them. Months
        // inside it are simply scrolled to.
        if (yearMonth.isAfter(mEndMonth) || yearMonth.isBefore(mStartMonth)) {
            resetupCalendar(yearMonth)
        } else {
            mCalendarView?.scrollToMonth(yearMonth)
        }
    }

    /**
     * Centres a new 25-month range on the given month and scrolls there.
     */
    private fun resetupCalendar(centeredMonth: YearMonth) {
        // reset calendar view
        val startMonth = centeredMonth.minusMonths(12)
        // The week start is read from preferences again so the rebuilt calendar matches the
        // header.
        val endMonth = centeredMonth.plusMonths(12)
        val weekStart = CustomizationHelper.getFirstDayOfWeek(this)

        try {
            mCalendarView?.setup(startMonth, endMonth, weekStart)
            // The range fields change only after setup succeeds. If it throws, the error is logged
            // and the old bounds stay.
            mStartMonth = startMonth
            mEndMonth = endMonth

            mCalendarView?.scrollToMonth(centeredMonth)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the system chooser to share the app name and store page as plain text.
     */
    private fun shareAppLink() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            getString(R.string.app_name) +
                "\n" + "https://play.google.com/store/apps/details?id=com.telrinor"
        )
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, resources.getText(R.string.share_via)))
    }

    /**
     * Saves shared text as a note. An entry that is a single web address is handled by
     * HtmlParserTask, and any other text is stored as it is.
     */
    private fun addNote(text: String) {
        val content = text.trim()
        // Text that is empty or only whitespace is ignored.
        if (content == "") return
        // matches() requires the whole trimmed text to be a URL, so a URL inside a sentence is
        // saved as plain text.
        val matcher = Patterns.WEB_URL.matcher(content)
        val isUrl = matcher.matches()
        if (isUrl) {
            val clickListener = View.OnClickListener {
                selectDate(LocalDate.now())
            }
            // The click listener passed to the task selects today's date when it runs.
            HtmlParserTask(content, this, clickListener).execute()
        } else {
            addNoteAsText(content)
        }
    }

    /**
     * Stores the text note from a new thread through NoteAsTextTask.
     */
    private fun addNoteAsText(title: String) {
        val addNoteThread = Thread(NoteAsTextTask(this, title))
        addNoteThread.start()
    }

    /**
     * Recolours the toolbar and calendar background right away; the overflow rows take the new
     * colour when they are next inflated.
     */
    override fun onBackgroundColorChanged(color: Int) {
        mToolbar?.setBackgroundColor(color)
        mCalendarBgView?.setBackgroundColor(color)
    }

    /**
     * Reloads the calendar background from the stored preference rather than from the given uri.
     */
    override fun onBackgroundImageChanged(image: Uri?) {
        Log.d("MainActivity", "bg image changed to ${image?.toString()}")
        setCalendarImageBg()
    }

    /**
     * A new binder is made with the new font colour, because a binder change needs a fresh
     * instance. The weekday header and toolbar text are repainted to match.
     */
    override fun onTextColorChanged(color: Int) {
        val dayBinder = getDefaultDayBinder()
        dayBinder.setFontColor(color)
        mCalendarView?.dayBinder = dayBinder
        setWeekDaysHeaderTextColor(color)

        updateToolbarFont()
    }

    /**
     * The activity is recreated because the font is applied in many places at creation, including
     * menu spans and toolbar text.
     */
    override fun onTextFontChanged(fontName: String?) {
        recreate()
    }

    /**
     * Installs a new binder with week numbers switched on or off.
     */
    override fun onShowWeekNumberChanged(state: Boolean) {
        val dayBinder = getDefaultDayBinder()
        dayBinder.setShowWeekNumber(state)
        mCalendarView?.dayBinder = dayBinder
    }

    /**
     * Rebuilds the calendar with the same range but the new week start, then refreshes the header
     * and installs a binder told the same start day.
     */
    override fun onFirstWeekDayChanged(day: DayOfWeek) {
        mCalendarView?.setup(mStartMonth, mEndMonth, day)
        setupWeekDaysHeader()

        val dayBinder = getDefaultDayBinder()
        dayBinder.setWeekStart(day)
        mCalendarView?.dayBinder = dayBinder
    }

    /**
     * Rebinds every list row so the new colour is drawn.
     */
    override fun onEventColorChanged(color: Int) {
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Both reward and ad-preference changes make the helper reload its ad settings.
     */
    override fun onRewardWatchedStatusChanged(status: Boolean) {
        mAdmobHelper?.updateAdmobPrefs(this)
    }

    override fun onAdmobPrefsChanged() {
        mAdmobHelper?.updateAdmobPrefs(this)
    }

    /**
     * Hides Remove Ads while a subscription is active and shows it again when there is none.
     */
    override fun onSubStatusChanged(status: Boolean) {
        mRemoveAdsMenuItem?.isVisible = !status
    }

    /**
     * Rebinds the list so event times use the new format.
     */
    override fun onTimeFormatChanged() {
        mAdapter?.notifyDataSetChanged()
    }

    override fun onThemeChanged() {
    }

    /**
     * Starts the ads SDK and gets the database and billing singletons. Any exception is printed
     * and does not stop the shared note from being added.
     */
    private fun init() {
        try {
            MobileAds.initialize(this, getString(R.string.admob_app_id))
            DBHelper.getInstance(this)
            PlayBillingClient.getInstance(application)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
