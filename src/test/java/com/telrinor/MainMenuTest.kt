/*
 * Drives MainActivity and EventsActivity under Robolectric to check the menu actions, the send and
 * share dialogs, editing and deleting stored events, ad rows, the remove-ads offers, shared text
 * and the back key. Each test starts from singletons reset in setUp and seeds events straight
 * through the DAO. It then builds an activity, clicks views and polls with TestSupport.waitFor
 * until background work shows up in the database, the fragment manager or a list. The private
 * helpers find dialog fragments by their class-name tag, press positive buttons, lay out a
 * RecyclerView so its rows exist, and find a row by its title. Ad state comes from
 * CustomizationHelper preferences, so tests set them before building the activity they check.
 */
package com.telrinor

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.telrinor.activity.EventsActivity
import com.telrinor.adapter.EventAdapterNoAds
import com.telrinor.adapter.EventAdapterWithAds
import com.telrinor.database.DBHelper
import com.telrinor.database.EventDAO
import com.telrinor.database.EventEntity
import com.telrinor.dialog.ConfirmEditEventDialog
import com.telrinor.dialog.CreateEventDialog
import com.telrinor.dialog.DeleteEventDialog
import com.telrinor.dialog.ExitDialog
import com.telrinor.dialog.MonthPickerDialog
import com.telrinor.dialog.RemoveAdsDialog
import com.telrinor.dialog.SendEventDialog
import com.telrinor.dialog.ShareEventDialog
import com.telrinor.util.AdmobHelper
import com.telrinor.util.CustomizationHelper
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.junit.internal.runners.statements.FailOnTimeout
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.YearMonth
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The main screen's menu jobs, the send dialog, shared text and the back key. */
@RunWith(RobolectricTestRunner::class)
class MainMenuTest {

    /**
     * Read through a getter on each use rather than stored, so it always gives the current test's
     * application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each access so it uses the DBHelper instance that exists after resetSingletons;
     * the !! fails the test at once if there is none.
     */
    private val dao: EventDAO get() = DBHelper.getInstance(app)!!.db.eventDAO()
    /**
     * JUnit builds a new instance for each test, so each test compares against the date at its own
     * start.
     */
    private val today = LocalDate.now()

    @Before
    fun setUp() {
        // Runs before every test so singleton state left by an earlier test does not carry over;
        // the app and dao getters read whatever exists after this call.
        TestSupport.resetSingletons()
    }

    // Send button → SendEventDialog → copy (compact), send (full), web search, notification.
    @Test
    fun sendEventCopiesSharesSearchesAndNotifies() {
        // Serves as the stored event name and as the expected compact share text, clipboard text,
        // search query and notification text.
        val title = "Dentist visit"
        dao.insert(EventEntity.getUserManualEventFrom(title, today, today, LocalTime.of(10, 30), null, 0))
        // startMain waits for the data map, so the list can already hold this event when row()
        // searches it.
        val main = startMain()

        // One send round: open SendEventDialog from the event's row, pick an option by radio id,
        // confirm, then wait until the tag has left the fragment manager so the next round cannot
        // find the old dialog.
        fun send(option: Int) {
            row(main.findViewById(R.id.listEvents), title).findViewById<View>(R.id.btnSend).performClick()
            val dialog = dialogFragment(main, SendEventDialog::class.java.name)
            dialog.requireView().findViewById<RadioButton>(option).performClick()
            dialog.requireView().findViewById<Button>(R.id.btnOK).performClick()
            TestSupport.waitFor { main.supportFragmentManager.findFragmentByTag(SendEventDialog::class.java.name) == null }
        }
        // Picks a mode in ShareEventDialog and returns that radio button's label, which the test
        // treats as the exact text that is then copied or sent.
        fun share(option: Int): String {
            val dialog = dialogFragment(main, ShareEventDialog::class.java.name)
            val choice = dialog.requireView().findViewById<RadioButton>(option)
            choice.performClick()
            dialog.requireView().findViewById<Button>(R.id.btnOK).performClick()
            TestSupport.waitFor { main.supportFragmentManager.findFragmentByTag(ShareEventDialog::class.java.name) == null }
            return choice.text.toString()
        }

        send(R.id.rb_copy_event)
        // The compact label is the bare title.
        assertEquals(title, share(R.id.rb_compact))
        // The !! fails the test if nothing reached the clipboard.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(title, clip.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.completed), ShadowToast.getTextOfLatestToast())

        send(R.id.rb_send_event)
        val full = share(R.id.rb_full)
        // Full text is some prefix, a line separator, then the title; with a one-character
        // separator, a length above 14 for the 13-character title proves the prefix is not empty.
        assertTrue(full, full.endsWith(System.lineSeparator() + title) && full.length > title.length + 1)
        // The shadow hands out started intents one by one, so each later call sees the next start.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(full, sent.getStringExtra(Intent.EXTRA_TEXT))

        send(R.id.rb_web_search)
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The web search is a VIEW intent whose URI carries the title in the query parameter q.
        assertEquals(title, view.data!!.getQueryParameter("q"))

        send(R.id.rb_notification)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Only this last option posts, so exactly one notification is expected.
        assertEquals(1, posted.size)
        assertEquals(title, posted[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    // After a turn: the send and share dialogs the system rebuilds keep their event and mode.
    @Test
    fun sendAndShareDialogsKeepEventAndModeWhenRecreated() {
        val title = "Dentist visit"
        dao.insert(EventEntity.getUserManualEventFrom(title, today, today, LocalTime.of(10, 30), null, 0))
        // The controller is kept so the activity can be recreated as on a configuration change.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.waitFor { controller.get().mDataMap != null }
        row(controller.get().findViewById(R.id.listEvents), title).findViewById<View>(R.id.btnSend).performClick()
        // Waits until the send dialog shows before the activity is torn down.
        dialogFragment(controller.get(), SendEventDialog::class.java.name)
        // recreate rebuilds the activity; the restored SendEventDialog must still know which event
        // it sends.
        val send = dialogFragment(controller.recreate().get(), SendEventDialog::class.java.name).requireView()
        send.findViewById<RadioButton>(R.id.rb_send_event).performClick()
        send.findViewById<Button>(R.id.btnOK).performClick()
        // The share dialog comes from the restored send dialog, so the event passed on through it.
        dialogFragment(controller.get(), ShareEventDialog::class.java.name)
        // Second recreate; the chooser is then expected on this newest instance.
        val main = controller.recreate().get()
        val share = dialogFragment(main, ShareEventDialog::class.java.name).requireView()
        val full = share.findViewById<RadioButton>(R.id.rb_full)
        // The full text still ends with the title after the rebuild, so the restored dialog kept
        // its event.
        assertTrue(full.text.toString(), full.text.endsWith(System.lineSeparator() + title))
        full.performClick()
        share.findViewById<Button>(R.id.btnOK).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(full.text.toString(), chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    // Menu Edit appears with the first user event, opens EventsActivity; edit and delete work there.
    @Test
    fun eventsScreenListsEditsAndDeletesUserEvents() {
        val main = startMain()
        val editItem = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.actionEdit)
        // With no user events stored, the Edit item is hidden.
        assertFalse(editItem.isVisible)

        dao.insert(EventEntity.getUserManualEventFrom("Gym", today, today, LocalTime.of(7, 0), null, 0))
        // The second event has a null end date.
        dao.insert(EventEntity.getUserManualEventFrom("Lunch", today.plusDays(1), null, LocalTime.of(12, 0), null, 0))
        // The item shows without a restart, so the main screen follows database changes.
        assertTrue(TestSupport.waitFor { editItem.isVisible })
        clickMenu(main, R.id.actionEdit)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(EventsActivity::class.java.name, started.component!!.className)

        // The started intent is handed over so EventsActivity receives the same extras.
        val events = Robolectric.buildActivity(EventsActivity::class.java, started).setup().get()
        val list = events.findViewById<RecyclerView>(R.id.listEvents)
        assertTrue(list.adapter is EventAdapterWithAds)
        // Two events stay below the ad position, so the count equals the number of events.
        assertTrue(TestSupport.waitFor { list.adapter!!.itemCount == 2 })

        row(list, "Gym").findViewById<View>(R.id.btnEdit).performClick()
        // Editing first asks for confirmation; only then does the edit dialog open.
        positive(dialogFragment(events, ConfirmEditEventDialog::class.java.name))
        val edit = dialogFragment(events, CreateEventDialog::class.java.name).requireView()
        edit.findViewById<EditText>(R.id.etEventName).setText("Gym class")
        edit.findViewById<View>(R.id.btnOK).performClick()
        // mapNotNull drops untitled rows and sorting makes the check independent of database
        // order.
        assertTrue(TestSupport.waitFor { dao.getAllUserEvents().mapNotNull { it.title }.sorted() == listOf("Gym class", "Lunch") })
        // The events screen shows titles as "...: title", hence endsWith.
        assertTrue(TestSupport.waitFor { titles(list).any { it.endsWith(": Gym class") } })

        row(list, "Lunch").findViewById<View>(R.id.btnDelete).performClick()
        positive(dialogFragment(events, DeleteEventDialog::class.java.name))
        // map keeps nulls, so equality also proves that no other rows remain.
        assertTrue(TestSupport.waitFor { dao.getAllUserEvents().map { it.title } == listOf("Gym class") })
        assertTrue(TestSupport.waitFor { list.adapter!!.itemCount == 1 })
    }

    // After a restore: the edit dialog open when the system rebuilt the screen from its saved
    // state (its process ended) still saves.
    @Test
    fun eventsScreenEditSavesAfterScreenRestored() {
        dao.insert(EventEntity.getUserManualEventFrom("Gym", today, today, LocalTime.of(7, 0), null, 0))
        // Built without an intent; only the seeded event is needed.
        val first = Robolectric.buildActivity(EventsActivity::class.java).setup()
        row(first.get().findViewById(R.id.listEvents), "Gym").findViewById<View>(R.id.btnEdit).performClick()
        positive(dialogFragment(first.get(), ConfirmEditEventDialog::class.java.name))
        // Ensures the edit dialog shows before the state is saved.
        dialogFragment(first.get(), CreateEventDialog::class.java.name)
        val state = Bundle()
        // Pause, stop, save into the bundle and destroy, as when the system ends the process.
        first.pause().stop().saveInstanceState(state).destroy()
        // setup(state) passes the bundle into creation, so the fragment manager restores the edit
        // dialog from it.
        val events = Robolectric.buildActivity(EventsActivity::class.java).setup(state).get()
        val edit = dialogFragment(events, CreateEventDialog::class.java.name).requireView()
        edit.findViewById<EditText>(R.id.etEventName).setText("Gym class")
        edit.findViewById<View>(R.id.btnOK).performClick()
        assertTrue(TestSupport.waitFor { dao.getAllUserEvents().map { it.title } == listOf("Gym class") })
    }

    // Ad rows (after the fifth event) only while neither a reward nor a purchase is active.
    @Test
    fun eventsScreenDropsAdRowsWhileRewardOrPurchaseActive() {
        // Six events on the next six days, so the sixth lies past the ad position.
        for (i in 1..6) {
            dao.insert(EventEntity.getUserManualEventFrom("Task $i", today.plusDays(i.toLong()), null, LocalTime.of(9, 0), null, 0))
        }
        // Builds a fresh EventsActivity each time, so the adapter it picks follows the current
        // preferences.
        fun eventsList(): RecyclerView {
            val list = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
                .findViewById<RecyclerView>(R.id.listEvents)
            // At least six rows, because the ads adapter may add one.
            assertTrue(TestSupport.waitFor { list.adapter!!.itemCount >= 6 })
            return list
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)

        // A reward watched 25 hours ago has run out: ads are back, one ad row among the six events.
        prefs.edit().putLong(CustomizationHelper.PREF_REWARD_WATCHED, System.currentTimeMillis() - 25 * 3_600_000L).commit()
        val withAds = eventsList()
        assertTrue(withAds.adapter is EventAdapterWithAds)
        // Six events plus one ad row make seven.
        assertEquals(7, withAds.adapter!!.itemCount)
        // Indices 0 to 4 hold the first five events, so the ad row sits at 5.
        assertEquals(EventAdapterWithAds.NATIVE_AD_VIEW_TYPE, withAds.adapter!!.getItemViewType(5))

        // Marks the reward as watched now, which makes it active.
        CustomizationHelper.setRewardWatched(app)
        val rewarded = eventsList()
        assertTrue(rewarded.adapter is EventAdapterNoAds)
        assertEquals(6, rewarded.adapter!!.itemCount)
        // Deleting goes through the no-ads list's own path.
        val rewardedActivity = rewarded.context as EventsActivity
        row(rewarded, "Task 6").findViewById<View>(R.id.btnDelete).performClick()
        positive(dialogFragment(rewardedActivity, DeleteEventDialog::class.java.name))
        // Both the database and the list must drop to five.
        assertTrue(TestSupport.waitFor { dao.getAllUserEvents().none { it.title == "Task 6" } && rewarded.adapter!!.itemCount == 5 })

        // Removes the reward so that only the purchase keeps ads off.
        prefs.edit().remove(CustomizationHelper.PREF_REWARD_WATCHED).commit()
        CustomizationHelper.setSubStatus(true, app)
        val paid = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
            .findViewById<RecyclerView>(R.id.listEvents)
        // Five events remain after the earlier deletion.
        assertTrue(TestSupport.waitFor { paid.adapter!!.itemCount == 5 })
        assertTrue(paid.adapter is EventAdapterNoAds)
    }

    // News of ads while the list is rebuilt crashes nothing; offset 0 ends.
    @Test
    fun eventsAdapterRebuildsWhileAdsArriveAndWithOffsetZero() {
        val errors = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Replacing the default handler captures exceptions thrown on any thread; the lock guards
        // the list because the handler runs on the failing thread.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(errors) { errors.add(e) } }
        try {
            val adapter = EventAdapterWithAds(app, null)
            // A large list makes each rebuild slow enough to overlap with the ad news.
            val events = tasks(3000)
            adapter.setEvents(events)
            shadowOf(Looper.getMainLooper()).idle() // the startup native load fails; the adapter hears of it
            val end = System.currentTimeMillis() + 300
            // For 300 ms, rebuilds the list again and again while ad callbacks may arrive.
            while (System.currentTimeMillis() < end) adapter.setEvents(events)
            // Waits up to 1000 ms for an error; the assertion below runs either way and demands
            // none.
            TestSupport.waitFor(1_000) { synchronized(errors) { errors.isNotEmpty() } }
            assertEquals(emptyList<Throwable>(), synchronized(errors) { errors.toList() })
        } finally {
            // Restored in finally so later tests keep the normal handler.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }

        val zero = EventAdapterWithAds(app, null)
        zero.setOffset(0)
        // Robolectric's own timeout only interrupts the test thread; JUnit's runs the call on its own.
        FailOnTimeout.builder().withTimeout(10, TimeUnit.SECONDS).build(object : Statement() {
            // setEvents with six events must return within 10 seconds.
            override fun evaluate() = zero.setEvents(tasks(6))
        }).evaluate()
        // The test expects two rows more than the six events, with an ad at index 5.
        assertEquals(8, zero.itemCount)
        assertEquals(EventAdapterWithAds.NATIVE_AD_VIEW_TYPE, zero.getItemViewType(5))
    }

    // More native ads asked for while a load runs join it: one chain, one answer.
    @Test
    fun moreNativeAdsDuringLoadRunOneChain() {
        val helper = AdmobHelper.getInstance(app)!!
        var answers = 0
        // Counts each answer the observer receives.
        helper.addNativeAdsObserver(object : AdmobHelper.NativeAdsCallback {
            override fun onNativeAdsChanged(data: ArrayList<UnifiedNativeAd>) { answers++ }
        })
        answers = 0 // the observer is answered at once with the list so far
        helper.requestMoreNativeAds() // the startup load still runs
        // Runs the queued main-thread work so the load's answer is delivered; exactly one answer
        // means the extra request joined the running load.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, answers)
    }

    // Menu Search opens the picker on the current month; OK jumps near and far.
    @Test
    fun monthPickerJumpsToChosenMonth() {
        val main = startMain()
        // The !! fails the test if the calendar view was not built.
        val calendar = main.mCalendarView!!
        val title = main.findViewById<TextView>(R.id.tvMonth)

        // Opens the picker, checks it starts on the current month, sets the target, confirms,
        // waits for the calendar to scroll, then checks the header ends with the year.
        fun pick(target: YearMonth) {
            clickMenu(main, R.id.actionSearch)
            val dialog = dialogFragment(main, MonthPickerDialog::class.java.name).requireDialog()
            val month = dialog.findViewById<NumberPicker>(R.id.npMonth)
            val year = dialog.findViewById<NumberPicker>(R.id.npYear)
            // Each opening starts on the real current month, not on the last month picked.
            assertEquals(YearMonth.now(), YearMonth.of(year.value, month.value))
            month.value = target.monthValue
            year.value = target.year
            (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The wait's result is not asserted; the next line makes the check.
            TestSupport.waitFor { calendar.findFirstVisibleMonth()!!.yearMonth == target }
            assertEquals(target, calendar.findFirstVisibleMonth()!!.yearMonth)
            assertTrue(title.text.toString(), title.text.endsWith(" ${target.year}"))
        }

        val now = YearMonth.now()
        assertEquals(now, calendar.findFirstVisibleMonth()!!.yearMonth)
        pick(now.plusMonths(3))
        // 50 years back lies far outside the 12 months either side the calendar holds.
        pick(now.minusYears(50).withMonth(2))
        // Prev goes from February to January of that distant year, so the calendar now works
        // around the month it jumped to.
        main.findViewById<View>(R.id.btnPrev).performClick()
        TestSupport.waitFor { calendar.findFirstVisibleMonth()!!.yearMonth == now.minusYears(50).withMonth(1) }
        assertEquals(now.minusYears(50).withMonth(1), calendar.findFirstVisibleMonth()!!.yearMonth)
    }

    // Menu Share starts a chooser with the app's name and store link.
    @Test
    fun shareAppStartsChooserWithStoreLink() {
        val main = startMain()
        clickMenu(main, R.id.actionShare)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser title is the share_via string.
        assertEquals(app.getString(R.string.share_via), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString())
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        // The text is the app name, a newline, then the store link with the package id.
        assertEquals(
            app.getString(R.string.app_name) + "\nhttps://play.google.com/store/apps/details?id=com.telrinor",
            send.getStringExtra(Intent.EXTRA_TEXT)
        )
    }

    // Shared text at start and while running becomes today's event; blank text stores nothing.
    @Test
    fun sharedTextBecomesTodaysEvent() {
        // The padded text checks that surrounding spaces are trimmed before storing.
        val controller = Robolectric.buildActivity(MainActivity::class.java, sharedText("  Buy milk ")).setup()
        assertTrue(TestSupport.waitFor { dao.getAllUserEvents().isNotEmpty() })
        val stored = dao.getAllUserEvents().single()
        assertEquals("Buy milk", stored.title)
        // Start and end are both today.
        assertEquals(today, stored.start_date)
        assertEquals(today, stored.end_date)
        // A second later (NoteAsTextTask's delay) today is selected and its list shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val list = controller.get().findViewById<RecyclerView>(R.id.listEvents)
        // Today must be selected and its list must show the single stored event.
        assertTrue(TestSupport.waitFor { controller.get().mSelectedDate == today && list.adapter!!.itemCount == 1 })

        // Whitespace-only text; the exact two-title check below proves it stored nothing.
        controller.newIntent(sharedText("   "))
        controller.newIntent(sharedText("Call Anna"))
        // Waits for at least two events, then the exact list rules out a third.
        assertTrue(TestSupport.waitFor { dao.getAllUserEvents().size >= 2 })
        assertEquals(listOf("Buy milk", "Call Anna"), dao.getAllUserEvents().mapNotNull { it.title }.sorted())
    }

    // Remove ads → buying fails with the billing stand-in's answer; the video grants nothing.
    @Test
    fun removeAdsBuyFailsAndVideoGrantsNothing() {
        val main = startMain()
        // Opens Remove ads, clicks an offer row, confirms and waits up to a second for a toast;
        // the result is not asserted because the video case expects no toast.
        fun submit(row: Int) {
            clickMenu(main, R.id.actionRemoveAds)
            val dialog = dialogFragment(main, RemoveAdsDialog::class.java.name).requireDialog() as AlertDialog
            dialog.findViewById<View>(row)!!.performClick()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            TestSupport.waitFor(1_000) { ShadowToast.getLatestToast() != null }
        }

        submit(R.id.btnBuySubscription)
        assertEquals("Failed to connect", ShadowToast.getTextOfLatestToast())
        assertFalse(CustomizationHelper.getSubStatus(app))
        // Remove ads is still offered because no purchase was recorded.
        assertTrue(main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.actionRemoveAds).isVisible)

        // Clearing the toasts makes the null check cover only the second submit.
        ShadowToast.reset()
        submit(R.id.btnRewardedAd)
        // Nothing is started for the video.
        assertNull(shadowOf(main).nextStartedActivity)
        assertNull(ShadowToast.getLatestToast())
        assertFalse(CustomizationHelper.isRewardActive(app))
    }

    // The video asked for while a reward is active reports its failure to the caller.
    @Test
    fun rewardedAdWhileRewardActiveTellsCallerItFailed() {
        CustomizationHelper.setRewardWatched(app)
        val main = startMain()
        val failures = ArrayList<Int>()
        // The callback records every error code it is given.
        AdmobHelper.getInstance(app)!!.showRewardedAd(main, object : RewardedAdCallback() {
            override fun onUserEarnedReward(reward: RewardItem) {}
            override fun onRewardedAdFailedToShow(errorCode: Int) { failures.add(errorCode) }
        })
        // Checked right after the call with no idle, so the failure is reported once, with code
        // -1, before showRewardedAd returns.
        assertEquals(listOf(-1), failures)
    }

    // Paid hides Remove ads; an active reward disables the video option.
    @Test
    fun removeAdsOffersFollowPaidAndRewardState() {
        CustomizationHelper.setRewardWatched(app)
        val main = startMain()
        clickMenu(main, R.id.actionRemoveAds)
        val dialog = dialogFragment(main, RemoveAdsDialog::class.java.name).requireDialog()
        // An active reward disables the video choice while the subscription stays enabled.
        assertFalse(dialog.findViewById<View>(R.id.cbRewardedAdChecked).isEnabled)
        assertTrue(dialog.findViewById<View>(R.id.cbSubscriptionChecked).isEnabled)

        CustomizationHelper.setSubStatus(true, app)
        val removeAds = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.actionRemoveAds)
        // After marking the purchase, the item hides without a restart.
        assertTrue(TestSupport.waitFor { !removeAds.isVisible })
    }

    // With ads on by the ad settings, unpaid and unrewarded, Back shows the exit dialog; Yes closes.
    @Test
    fun backShowsExitDialogWhileAdsApply() {
        enableAds()
        val main = startMain()
        main.onBackPressed()
        val exit = dialogFragment(main, ExitDialog::class.java.name)
        // While the exit dialog shows, the activity keeps running.
        assertFalse(main.isFinishing)
        exit.requireView().findViewById<View>(R.id.btnYes).performClick()
        assertTrue(main.isFinishing)
    }

    // Ads off, a purchase or an active reward each let Back close the activity at once.
    @Test
    fun backClosesWhenNoAdsApply() {
        // Builds a fresh activity each time; true only if Back finished it and no exit dialog was
        // added.
        fun closesOnBack(): Boolean {
            val main = startMain()
            main.onBackPressed()
            TestSupport.waitFor(1_000) { main.isFinishing }
            return main.isFinishing && main.supportFragmentManager.findFragmentByTag(ExitDialog::class.java.name) == null
        }
        // Right after reset, with ads off.
        assertTrue("ads off", closesOnBack())
        enableAds()
        CustomizationHelper.setSubStatus(true, app)
        assertTrue("paid", closesOnBack())
        // The purchase is cleared before the reward is set, so the third case tests the reward
        // alone.
        CustomizationHelper.setSubStatus(false, app)
        CustomizationHelper.setRewardWatched(app)
        assertTrue("rewarded", closesOnBack())
    }

    /**
     * Builds and resumes MainActivity, then waits until mDataMap is set, which the tests treat as
     * the sign that its data has loaded.
     */
    private fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.waitFor { main.mDataMap != null }
        return main
    }

    /**
     * Numbered events, one per day starting tomorrow, each at 9:00, wrapped in an ArrayList.
     */
    private fun tasks(count: Int) = ArrayList((1..count).map {
        EventEntity.getUserManualEventFrom("Task $it", today.plusDays(it.toLong()), null, LocalTime.of(9, 0), null, 0)
    })

    /**
     * Stores the ad settings under which Back is expected to show the exit dialog.
     */
    private fun enableAds() =
        CustomizationHelper.setAdsPref("app-id", "banner-id", 1, "interstitial-id", 1, app)

    /**
     * A plain-text ACTION_SEND intent aimed at MainActivity, as a share from another app delivers
     * it.
     */
    private fun sharedText(text: String) =
        Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)

    /** Clicks a shown item of the activity's toolbar menu, as a user does. */
    private fun clickMenu(activity: AppCompatActivity, id: Int) {
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // Clicking a hidden item fails here, as a user could not reach it.
        assertTrue(menu.findItem(id).isVisible)
        // performIdentifierAction returns true only if the item's action was handled.
        assertTrue(menu.performIdentifierAction(id, 0))
    }

    /**
     * Polls until a DialogFragment with this tag exists and its dialog is showing; callers use
     * class names as tags.
     */
    private fun dialogFragment(activity: AppCompatActivity, tag: String): DialogFragment {
        var fragment: DialogFragment? = null
        TestSupport.waitFor {
            fragment = activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment
            fragment?.dialog?.isShowing == true
        }
        // Fails with the tag as message if the dialog never appeared.
        assertNotNull(tag, fragment?.dialog)
        return fragment!!
    }

    /**
     * Presses the AlertDialog's positive button and waits until the dialog is dismissed.
     */
    private fun positive(fragment: DialogFragment) {
        (fragment.requireDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { fragment.dialog?.isShowing != true }
    }

    /**
     * RecyclerView creates child rows only after measure and layout; exact 1080 by 4000 sizes
     * leave room for many rows.
     */
    private fun layout(list: RecyclerView) {
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        )
        list.layout(0, 0, 1080, 4000)
    }

    private fun titles(list: RecyclerView): List<String> {
        layout(list)
        // Rows without an eventTitle view yield null and are skipped by mapNotNull.
        return (0 until list.childCount).mapNotNull {
            list.getChildAt(it).findViewById<TextView>(R.id.eventTitle)?.text?.toString()
        }
    }

    /** The shown row whose title is [title] (main list) or ends with ": [title]" (events screen). */
    private fun row(list: RecyclerView, title: String): View {
        var found: View? = null
        // Lays out again on each poll because the adapter's data may still be changing.
        TestSupport.waitFor {
            layout(list)
            found = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row ->
                val text = row.findViewById<TextView>(R.id.eventTitle)?.text?.toString()
                text == title || text?.endsWith(": $title") == true
            }
            found != null
        }
        // Fails with the title as message if no row matched in time.
        assertNotNull(title, found)
        return found!!
    }
}
