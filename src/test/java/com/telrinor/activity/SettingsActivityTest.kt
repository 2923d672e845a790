/*
 * Robolectric tests that open SettingsActivity from MainActivity's menu, change one row through
 * its dialog, and check the effect on MainActivity's month grid and day list, the database or the
 * stored settings. Each test starts from reset singletons and a freshly set-up MainActivity.
 * openSettings keeps the SettingsActivity controller that the recreate test needs. The dialog
 * helpers always act on the last DialogFragment and lay out its window before reaching list rows.
 * Calendar and media content come from TablesProvider, an in-memory SQLite database registered
 * under the real authority, and import services are run by hand through runService.
 */
package com.telrinor.activity

import android.Manifest
import android.app.Activity
import android.app.IntentService
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.telrinor.MainActivity
import com.telrinor.R
import com.telrinor.TestSupport
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import com.telrinor.dialog.CreateEventDialog
import com.telrinor.sync.BirthdayImportService
import com.telrinor.sync.CalendarImportService
import com.telrinor.util.CustomizationHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import java.io.File
import java.time.Duration
import java.util.Locale

/**
 * Each row of the settings screen, opened from MainActivity's menu, and the More apps
 * menu item.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Goes through DBHelper.getInstance on every use, so it reaches the instance opened after
     * resetSingletons; the !! throws if none is returned.
     */
    private val dao get() = DBHelper.getInstance(app)!!.db.eventDAO()
    /**
     * Fixed when the test class is built; every date a test inserts or taps is relative to this
     * value.
     */
    private val today = LocalDate.now()
    private lateinit var mainController: ActivityController<MainActivity>
    /**
     * Assigned only in openSettings, so a test must open settings before it touches this
     * controller.
     */
    private lateinit var settingsController: ActivityController<SettingsActivity>
    /**
     * Read through the controller on every use rather than cached, so the font test can compare it
     * with the instance it held before.
     */
    private val main get() = mainController.get()

    @Before
    fun setUp() {
        // Must run before anything opens the database or builds an activity, or they would reuse
        // the previous test's instances.
        TestSupport.resetSingletons()
        // Opened at once on this test's files: a late worker of the last test would open it on that test's.
        DBHelper.getInstance(app)
        // setup() drives the activity through create, start, resume and visible, so its menu and
        // calendar are ready to click.
        mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun themeRowSwitchesCreateEventDialogToWhiteLayout() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.tvTheme).performClick()
        val dialog = shownDialog(settings)
        dialog.findViewById<View>(R.id.rb_theme_white)!!.performClick()
        ok(dialog)

        // A day is selected before Add, the same order openCreateDialogToday uses.
        clickDay(today)
        shadowOf(main).clickMenuItem(R.id.actionAdd)
        // Lets the fragment transaction commit; without it findFragmentByTag returns null.
        idle()
        val create = main.supportFragmentManager.findFragmentByTag(CreateEventDialog::class.java.name)!!
        // The cast throws if the white theme sets anything other than a plain colour drawable as
        // the form's background.
        assertEquals(main.getColor(R.color.white), (create.requireView().background as ColorDrawable).color)
    }

    @Test
    fun timeFormatRowChangesTimesInTheDayList() {
        // Starts at 14:30 with no end time, so the row's time shows how the format setting renders
        // 14:30.
        dao.insert(EventEntity.getUserManualEventFrom("Meeting", today, today, LocalTime.of(14, 30), null, 0))
        clickDay(today)
        // Waits because the day list fills from a database query; it must hold exactly one row,
        // titled Meeting and ending in the 24-hour " 14:30".
        assertTrue(TestSupport.waitFor { dayRows().singleOrNull()?.let { it.startsWith("Meeting|") && it.endsWith(" 14:30") } == true })

        val settings = openSettings()
        settings.findViewById<View>(R.id.tvTimeFormat).performClick()
        val dialog = shownDialog(settings)
        dialog.findViewById<View>(R.id.rb_ampm)!!.performClick()
        ok(dialog)
        // There is no wait here, so the list must already be redrawn after ok's idle; 14:30 in the
        // AM/PM form is " 02:30 PM".
        assertTrue(dayRows().single().endsWith(" 02:30 PM"))
    }

    @Test
    fun fontRowRecreatesMainActivityInTheChosenTheme() {
        val before = main
        val settings = openSettings()
        settings.findViewById<View>(R.id.tvFont).performClick()
        val dialog = shownDialog(settings)
        pickRow(dialog, 1) // "Style 2", the cursive font
        ok(dialog)

        assertNotSame(before, main)
        val font = TypedValue()
        // The true flag follows attribute references, so font.string holds the final family name
        // that the theme resolves to.
        main.theme.resolveAttribute(android.R.attr.fontFamily, font, true)
        assertEquals(main.getString(R.string.dancing_value), font.string)
    }

    /** The picker offers only the starts the header can label, and the grid's columns match the header. */
    @Test
    fun firstDayRowReordersTheWeekdayHeader() {
        // Taken before the change; the later checks index it as Monday-first.
        val before = weekdayHeader()
        val settings = openSettings()
        settings.findViewById<View>(R.id.tvFirstDay).performClick()
        val dialog = shownDialog(settings)
        // Rows get view holders only after a layout pass; until then
        // findViewHolderForAdapterPosition returns null.
        layout(dialog.window!!.decorView)
        val list = dialog.findViewById<RecyclerView>(R.id.list)!!
        assertEquals(listOf("Monday", "Sunday"), (0 until list.adapter!!.itemCount).map {
            (list.findViewHolderForAdapterPosition(it)!!.itemView as TextView).text.toString() })
        pickRow(dialog, 1) // Sunday
        ok(dialog)
        // Sunday-first moves the last label to the front: [Mon, Tue, …, Sun] becomes [Sun, Mon, …,
        // Sat].
        assertEquals(listOf(before[6]) + before.dropLast(1), weekdayHeader())

        // The month's 1st sits in the column headed by its own weekday.
        val cell = dayCell(today.withDayOfMonth(1))
        // Index mod 7 is the cell's column, whether its parent is one week row or the whole grid.
        val column = (cell.parent as ViewGroup).indexOfChild(cell) % 7
        // dayOfWeek.value runs 1 for Monday to 7 for Sunday, so a 1st falling on a Wednesday (3)
        // expects the label before[2].
        assertEquals(before[today.withDayOfMonth(1).dayOfWeek.value - 1], weekdayHeader()[column])
    }

    @Test
    fun aDialogOpenWhileTheScreenIsRecreatedGetsItsListAndListenerBack() {
        val before = weekdayHeader()
        openSettings().findViewById<View>(R.id.tvFirstDay).performClick()
        // Shows the dialog first, so the recreate has an open DialogFragment to save and restore.
        idle()
        // Destroys and rebuilds SettingsActivity; the dialog is then fetched from the new
        // activity's fragment manager.
        settingsController.recreate()
        val dialog = shownDialog(settingsController.get())
        pickRow(dialog, 1) // Sunday
        ok(dialog)
        // Same expectation as the first-day test, which shows that the restored dialog still
        // reaches MainActivity.
        assertEquals(listOf(before[6]) + before.dropLast(1), weekdayHeader())
    }

    @Test
    fun alarmSoundRowStoresThePickedSound() {
        // Registered as "media", so MediaStore's audio URI, whose last segment is "media", is
        // answered from the table of that name.
        val media = Robolectric.setupContentProvider(TablesProvider::class.java, "media")
        media.db.execSQL("CREATE TABLE media (_id INTEGER, title TEXT, title_key TEXT, is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER)")
        media.db.execSQL("INSERT INTO media VALUES (5, 'Chimes', 'chimes', 1, 0, 0), (6, 'Tides', 'tides', 1, 0, 0)")
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { mp, _ -> players.add(mp) }
        // Every preview reports a 1,000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }

        val settings = openSettings()
        settings.findViewById<View>(R.id.btnAlarmSound).performClick()
        val dialog = shownDialog(settings)
        // A preview played to its end is released when the next row is tapped.
        pickRow(dialog, 2) // Tides; row 0 is the bundled tone
        // Two seconds is longer than the one-second preview, so Tides plays to completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // single() also checks that only the Tides preview has been created so far.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(players.single()).state)
        pickRow(dialog, 1) // Chimes
        // END is the state of a released player: tapping Chimes released the finished Tides
        // preview.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.first()).state)
        ok(dialog)

        // 5 is Chimes' _id in the media table.
        assertTrue(CustomizationHelper.getAlarmSound(app).toString().endsWith("/audio/media/5"))
        assertEquals("Chimes", CustomizationHelper.getAlarmSoundTitle(app))
        assertEquals("Chimes", settings.findViewById<TextView>(R.id.tvAlarmSoundTitle).text.toString())
    }

    @Test
    fun calendarImportReadsEventsAndTurningItOffRemovesThem() {
        // The lambda reads the stored switch setting, which checkImport tests before and after
        // each step.
        checkImport(R.id.swSyncCalendar, CalendarImportService::class.java, "Dentist") {
            CustomizationHelper.getSyncGoogleEvents(app)
        }
    }

    @Test
    fun birthdayImportReadsTheContactsCalendarAndTurningItOffRemovesIt() {
        checkImport(R.id.swSyncBirthdays, BirthdayImportService::class.java, "Ann's birthday") {
            CustomizationHelper.getSyncBDEvents(app)
        }
    }

    @Test
    fun backupThenRestoreBringsBackTheSameEvents() {
        // A comma, quotes and, in the next title, a line break check that the backup keeps
        // characters a delimited text file must escape.
        dao.insert(EventEntity.getUserManualEventFrom("Lunch, \"Rita\"", today, today, LocalTime.of(12, 15),
                LocalTime.of(12, 0), 0))
        dao.insert(EventEntity.getUserManualEventFrom("Trip\nsecond line", today.plusDays(1), today.plusDays(3),
                LocalTime.of(18, 0), null, 0))
        val saved = dao.getAllUserEvents()

        val settings = openSettings()
        // Made on a device in another language, the backup still restores.
        val locale = Locale.getDefault()
        // Only the backup is written under Korean; the default comes back before the restore.
        Locale.setDefault(Locale.KOREA)
        settings.findViewById<View>(R.id.tvBackup).performClick()
        // The share intent is started only after the backup has been written in the background, so
        // the test waits for it.
        assertTrue(TestSupport.waitFor { shadowOf(settings).peekNextStartedActivity() != null })
        Locale.setDefault(locale)
        // The started activity is a chooser; the ACTION_SEND intent it carries holds the file.
        val send = shadowOf(settings).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val file = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!

        // Emptying the table makes the restore recreate every event rather than find them already
        // present.
        saved.forEach { dao.deleteSingleEvent(it) }
        assertTrue(dao.getAllUserEvents().isEmpty())

        restore(settings, file, settings.getString(R.string.settings_restore_done))
        // List equality: the same events, in the same order.
        assertEquals(saved, dao.getAllUserEvents())

        // A file that is not a backup is refused and the screen says so.
        val other = File(settings.filesDir, "other.csv").apply { writeText("one column\n") }
        restore(settings, Uri.fromFile(other), settings.getString(R.string.settings_restore_failed, "Wrong format"))
        // The refused file leaves the restored events untouched.
        assertEquals(saved, dao.getAllUserEvents())
    }

    /** Restores [file] as the document picker hands it back, until the screen shows [message]. */
    private fun restore(settings: SettingsActivity, file: Uri, message: String) {
        settings.findViewById<View>(R.id.tvRestore).performClick()
        // The Restore row starts the document picker; its intent is the one answered below.
        val pick = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // Hands the file back as the picker would, which starts the restore.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, Intent().setData(file))
        assertTrue(TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == message })
    }

    @Test
    fun moreAppsStartsTheStoreIntent() {
        shadowOf(main).clickMenuItem(R.id.actionMoreApps)
        // MoreAppsActivity is built from the intent that main's menu started, as the system would
        // start it.
        val more = Robolectric.buildActivity(MoreAppsActivity::class.java, shadowOf(main).nextStartedActivity)
                .setup().get()
        val store = shadowOf(more).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://search?q=pub:" + more.getString(R.string.more_apps_publisher), store.dataString)
        // The activity finishes itself once the store intent is started.
        assertTrue(more.isFinishing)
    }

    /**
     * A calendar provider with an own, a contacts (birthdays) and a holiday calendar, one event
     * each today. The switch asks for READ_CALENDAR first; once granted, its service imports only
     * [imported] into the database and the day's list; switched off, the service removes it.
     */
    private fun <T : IntentService> checkImport(switchId: Int, service: Class<T>, imported: String, pref: () -> Boolean) {
        // Under CalendarContract.AUTHORITY, the Calendars and Events URIs end in "calendars" and
        // "events", so they read these tables.
        val calendar = Robolectric.setupContentProvider(TablesProvider::class.java, CalendarContract.AUTHORITY)
        calendar.db.execSQL("CREATE TABLE calendars (_id INTEGER, account_name TEXT, calendar_displayName TEXT, ownerAccount TEXT)")
        calendar.db.execSQL("CREATE TABLE events (_id INTEGER, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER, hasAlarm INTEGER, eventStatus INTEGER)")
        // The three calendars differ only by ownerAccount: an own calendar, the contacts
        // (birthday) calendar and a holiday calendar.
        calendar.db.execSQL("INSERT INTO calendars VALUES (1, 'me', 'Me', 'me@example.com'), " +
                "(2, 'me', 'Contacts', 'addressbook#contacts@group.v.calendar.google.com'), " +
                "(3, 'me', 'Holidays', 'en#holiday@group.v.calendar.google.com')")
        // Today at 10:30 local time; its end adds 3,600,000 ms, which is one hour.
        val timed = today.atTime(10, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // All-day events start at UTC midnight and end 86,400,000 ms, one day, later.
        val allDay = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        for (event in listOf(arrayOf<Any>(11, 1, "Dentist", timed, timed + 3_600_000, 0, 1),
                arrayOf<Any>(12, 2, "Ann's birthday", allDay, allDay + 86_400_000, 1, 0),
                arrayOf<Any>(13, 3, "New holiday", allDay, allDay + 86_400_000, 1, 0))) {
            // Each event's seven values fill the placeholders; eventStatus is 1 in every row.
            calendar.db.execSQL("INSERT INTO events VALUES (?, ?, ?, ?, ?, ?, ?, 1)", event)
        }
        // Selects today so that imported events appear in the day list.
        clickDay(today)
        val settings = openSettings()
        val switch = settings.findViewById<View>(switchId)

        switch.performClick()
        val request = shadowOf(settings).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_CALENDAR), request.requestedPermissions)
        // The switch's setting stays off until the permission is granted.
        assertFalse(pref())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // Delivered by hand, since Robolectric does not answer the permission dialog itself.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        runService(service)
        assertTrue(pref())
        // Only the expected title may show: the other two calendars' events must not be imported.
        assertTrue(TestSupport.waitFor { dayRows().map { it.substringBefore('|') } == listOf(imported) })
        assertEquals(listOf(imported), allEvents().map { it.title })

        // Turning the switch off also starts the service, which removes what it imported.
        switch.performClick()
        runService(service)
        assertFalse(pref())
        assertTrue(TestSupport.waitFor { dayRows().isEmpty() })
        assertEquals(emptyList<EventEntity>(), allEvents())
    }

    /** Answers queries from the tables of an in-memory database that the test fills. */
    class TablesProvider : ContentProvider() {
        /**
         * create(null) opens a database held only in memory, which disappears with the provider.
         */
        val db: SQLiteDatabase = SQLiteDatabase.create(null)
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?,
                           sortOrder: String?): Cursor =
                db.query(uri.lastPathSegment, projection, selection, args, null, null, sortOrder)
        /**
         * Nothing else is supported: inserts return null, and updates and deletes change no rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun openSettings(): SettingsActivity {
        shadowOf(main).clickMenuItem(R.id.actionSettings)
        // Kept in settingsController so a test can recreate the screen later.
        settingsController = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        return settingsController.get()
    }

    /** Runs the service start the screen asked for, as the system would. */
    private fun <T : IntentService> runService(type: Class<T>) {
        // Takes started services in order and skips the others; when none is left the sequence
        // ends and first() throws.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == type.name }
        // handleIntent runs the service's work on the test thread, so it is done when this
        // returns.
        Robolectric.buildIntentService(type, intent).create().handleIntent()
    }

    /**
     * A two-year window on each side of today covers every event these tests insert or import.
     */
    private fun allEvents() = dao.getAllForPeriodSync(today.minusYears(2), today.plusYears(2))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun shownDialog(activity: AppCompatActivity): AlertDialog {
        idle()
        // The last DialogFragment is the one most recently added, which is the dialog the last tap
        // opened.
        return activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog as AlertDialog
    }

    private fun ok(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun pickRow(dialog: AlertDialog, position: Int) {
        // Layout first, so the row's view holder exists.
        layout(dialog.window!!.decorView)
        dialog.findViewById<RecyclerView>(R.id.list)!!.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Taps the day's cell in the month grid, as the user selects a day. */
    private fun clickDay(date: LocalDate) = dayCell(date).performClick()

    /** The day's cell in the month grid: the tappable view that holds its number. */
    private fun dayCell(date: LocalDate): View {
        layout(main.window.decorView)
        // Only visible day numbers count, so a matching number in a hidden cell is skipped.
        var cell = views(main.mCalendarView!!).first {
            it.id == R.id.calendarDayText && it.visibility == View.VISIBLE && (it as TextView).text == "${date.dayOfMonth}"
        }
        // Climbs from the number to the first ancestor with a click listener, the cell that reacts
        // to a tap.
        while (!cell.hasOnClickListeners()) cell = cell.parent as View
        return cell
    }

    /** The selected day's list as shown: "title|date and time" per row. */
    private fun dayRows(): List<String> {
        // Without a layout pass the RecyclerView has no child rows to read.
        layout(main.window.decorView)
        val list = main.findViewById<RecyclerView>(R.id.listEvents)
        // Reads only attached children: the rows laid out in the 1920-pixel height, not the
        // adapter's full count.
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.eventTitle).text.toString() + "|" +
                    it.findViewById<TextView>(R.id.eventDateTime).text
        }
    }

    /**
     * The seven header labels in column order, left to right.
     */
    private fun weekdayHeader() = listOf(R.id.day1Title, R.id.day2Title, R.id.day3Title, R.id.day4Title,
            R.id.day5Title, R.id.day6Title, R.id.day7Title).map { main.findViewById<TextView>(it).text.toString() }

    private fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Measures and lays out at an exact 1080×1920 size, so the same views are laid out in every
     * test.
     */
    private fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }
}
