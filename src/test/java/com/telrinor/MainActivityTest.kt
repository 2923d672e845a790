/*
 * Drives LaunchActivity and MainActivity under Robolectric the way a user would, then checks what
 * the screens show and what the event DAO stores. Each test resets the singletons and opens the
 * database first, seeds rows through dao, and builds the activity. Loading, saving and
 * rescheduling land after the triggering call, so checks poll with TestSupport.waitFor, and the
 * main looper is idled or advanced so posted work and delays run. The helpers lay out the decor
 * view, find a date's cell on the visible month page, read which marks it shows, read the day's
 * list rows, and step through the edit and delete confirmations.
 */
package com.telrinor

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.kizitonwose.calendarview.CalendarView
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import com.telrinor.dialog.ConfirmEditEventDialog
import com.telrinor.dialog.CreateEventDialog
import com.telrinor.dialog.DeleteEventDialog
import com.telrinor.dialog.EditEventDialog
import com.telrinor.util.CustomizationHelper
import com.telrinor.util.FormatUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.Year
import org.threeten.bp.YearMonth
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit
import java.time.Duration
import java.util.Locale

/** The launch and main screen jobs, end to end, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * These are getters, so each use reads the application and DBHelper's singleton anew; after
     * resetSingletons that is the database opened for this test. The !! fails the test at once if
     * no helper is returned.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val dao get() = DBHelper.getInstance(app)!!.db.eventDAO()
    /**
     * month and today are taken once, when JUnit creates the instance for a test, and every date
     * the tests build is derived from them.
     */
    private val month = YearMonth.now()
    private val today = LocalDate.now()

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        // Opened at once on this test's files: a late worker of the last test would open it on that test's.
        DBHelper.getInstance(app)
    }

    // Launch (the launch screen goes on after its interstitial fails)
    @Test
    fun launchShowsLogoTriesInterstitialAndOpensMain() {
        // The ad settings as the ad-settings download stores them: interstitial on, so the stand-in is asked.
        CustomizationHelper.setAdsPref("app", "banner", 1, "interstitial", 1, app)
        // With the app already exempt, BatteryOptimizationUtil returns no dialog, so
        // LaunchActivity goes on by itself; the null alert-dialog check below rests on this.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // waitFor polls because the logo may be set after setup returns.
        assertTrue(TestSupport.waitFor { launch.findViewById<ImageView>(R.id.ivLaunchLogo).drawable != null })
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Nothing is started before the looper moves on. The two seconds of idle below let the
        // delayed hand-off to MainActivity run, and after it the launch activity is finishing.
        assertNull(shadowOf(launch).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, shadowOf(launch).nextStartedActivity.component?.className)
        assertTrue(launch.isFinishing)
    }

    @Test
    fun launchOffersBatteryPromptWhenItApplies() {
        // A device whose settings offer the battery-optimisation screen, and the app not yet exempt.
        val settings = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // Registering an activity for the battery-settings action makes resolveActivity find one,
        // so with the app not yet exempt BatteryOptimizationUtil builds its prompt.
        val screen = ComponentName("com.android.settings", "com.android.settings.BatterySettings")
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(screen)
            addIntentFilterForActivity(screen, IntentFilter(settings.action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val launch = controller.get()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(prompt.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Even after two seconds nothing is started while the non-cancelable prompt shows.
        assertNull("waits for the prompt", shadowOf(launch).nextStartedActivity)
        // The prompt's only button starts the settings intent, which is why the next started
        // activity carries the settings action.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(settings.action, shadowOf(launch).nextStartedActivity.action)
        // Going to settings and coming back is played as pause, stop, restart, start and resume.
        // The resume is what lets the launch screen go on, and MainActivity follows after the
        // delay.
        controller.pause().stop().restart().start().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, shadowOf(launch).nextStartedActivity.component?.className)
    }

    // Month calendar (current month, a dot on an event's day, prev/next and the title)
    @Test
    fun monthCalendarShowsTodayDotsHolidayPagesAndWeekNumbers() {
        // With Sunday first, the header reads Sun, Mon through Sat, and the 1st of the month sits
        // at index dayOfWeek.value % 7; Sunday, value 7, gives 0, and Wednesday, value 3, gives 3.
        CustomizationHelper.setFirstDayOfWeek(DayOfWeek.SUNDAY, app)
        // Takes four distinct days from 1 to 28, which exist in every month and exclude today, so
        // today's marks never mix in. On the 2nd, for example, they are the 1st, 3rd, 4th and 5th.
        val (plain, alarmed, holiday, empty) = (1..28).filter { it != today.dayOfMonth }.take(4).map { month.atDay(it) }
        // Plain and Alarmed differ only in the fourth argument, null against 9:00, and the
        // assertions below tie that to the dot against the alarm mark. The holiday row gets the
        // circle.
        dao.insertAll(listOf(
            EventEntity.getUserManualEventFrom("Plain", plain, plain, LocalTime.of(9, 0), null, 0),
            EventEntity.getUserManualEventFrom("Alarmed", alarmed, alarmed, LocalTime.of(9, 0), LocalTime.of(9, 0), 0),
            EventEntity.getHolidayEventFrom(7001, "Holiday", holiday, holiday)))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(title(month), a.findViewById<TextView>(R.id.tvMonth).text.toString())
        assertEquals(listOf("Sun", "Mon", "Sat"), listOf(R.id.day1Title, R.id.day2Title, R.id.day7Title)
            .map { a.findViewById<TextView>(it).text.toString() })
        // Waits on the alarmed day because events arrive after setup; once that mark shows, the
        // other days are read without waiting.
        assertTrue(TestSupport.waitFor { marks(a, alarmed) == listOf("alarm") })
        // indexOfChild counts the page's cells from its top-left cell, so the first of the month
        // must stand after exactly as many cells as its weekday comes after Sunday.
        assertEquals(month.atDay(1).dayOfWeek.value % 7, page(a).indexOfChild(cell(a, month.atDay(1))))
        assertEquals(listOf("dot"), marks(a, plain))
        assertEquals(listOf("circle"), marks(a, holiday))
        assertEquals(emptyList<String>(), marks(a, empty))
        assertTrue("today" in marks(a, today))
        assertEquals(Typeface.BOLD, cell(a, today).findViewById<TextView>(R.id.calendarDayText).typeface.style)

        // Week numbers: the menu item shows them on each week's first day and flips its title, then hides them.
        val weekItem = a.mToolbar!!.menu.findItem(R.id.actionShowWeekNumber)
        // Sundays are the first day of each week here, because of the setting above, so they are
        // the only cells that should carry a week number.
        val sundays = (1..28).map { month.atDay(it) }.filter { it.dayOfWeek == DayOfWeek.SUNDAY }
        assertEquals(a.getString(R.string.week_number_on), weekItem.title.toString())
        menu(a, R.id.actionShowWeekNumber)
        assertEquals(a.getString(R.string.week_number_off), weekItem.title.toString())
        assertTrue(sundays.all { "week" in marks(a, it) } && "week" !in marks(a, sundays[0].plusDays(1)))
        // The week number shows next to the event dot instead of replacing it.
        assertEquals(listOf("dot"), marks(a, plain).filter { it != "week" })
        menu(a, R.id.actionShowWeekNumber)
        assertEquals(a.getString(R.string.week_number_on), weekItem.title.toString())
        assertTrue(sundays.none { "week" in marks(a, it) })

        // One Next and then two Prev land on the month before the current one. The title and the
        // calendar's first visible month must agree after each move.
        a.findViewById<View>(R.id.btnNext).performClick()
        assertEquals(title(month.plusMonths(1)), a.findViewById<TextView>(R.id.tvMonth).text.toString())
        assertEquals(month.plusMonths(1), calendar(a).findFirstVisibleMonth()?.yearMonth)
        a.findViewById<View>(R.id.btnPrev).performClick()
        a.findViewById<View>(R.id.btnPrev).performClick()
        assertEquals(title(month.minusMonths(1)), a.findViewById<TextView>(R.id.tvMonth).text.toString())
        assertEquals(month.minusMonths(1), calendar(a).findFirstVisibleMonth()?.yearMonth)
    }

    // Tapping a day
    @Test
    fun tappingDayListsItsEventsInTimeOrder() {
        val day = month.atDay(5)
        // Inserted out of time order, and with one event on the following day, so both the list's
        // sorting and its filtering by day are checked.
        dao.insertAll(listOf(
            EventEntity.getUserManualEventFrom("Evening", day, day, LocalTime.of(18, 0), null, 0),
            EventEntity.getUserManualEventFrom("Morning", day, day, LocalTime.of(8, 30), null, 0),
            EventEntity.getUserManualEventFrom("Noon", day, day, LocalTime.of(9, 0), LocalTime.of(12, 0), 0),
            EventEntity.getUserManualEventFrom("Elsewhere", day.plusDays(1), day.plusDays(1), LocalTime.of(7, 0), null, 0)))
        val a = main()
        cell(a, day).performClick()
        listed(a, "Morning", "Noon", "Evening")
        assertEquals(day, a.mSelectedDate)
        // The selected day gets the circle, the same mark a holiday uses; the next day has an
        // event but no circle.
        assertTrue("circle" in marks(a, day) && "circle" !in marks(a, day.plusDays(1)))
    }

    // After a recreate (a Style change or a turn) on another month, that month's events still show
    @Test
    fun recreatedOnNextMonthShowsItsEvents() {
        val next = month.plusMonths(1)
        val (plain, alarmed) = listOf(next.atDay(8), next.atDay(20))
        dao.insertAll(listOf(
            EventEntity.getUserManualEventFrom("Dentist", plain, plain, LocalTime.of(9, 0), null, 0),
            EventEntity.getUserManualEventFrom("Flight", alarmed, alarmed, LocalTime.of(7, 0), LocalTime.of(6, 0), 0)))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Moves to the next month and lets the scroll settle before recreating, so the rebuilt
        // screen has to bring back that month rather than the current one.
        controller.get().findViewById<View>(R.id.btnNext).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val a = controller.recreate().get()
        assertEquals(title(next), a.findViewById<TextView>(R.id.tvMonth).text.toString())
        // Polls because the month's events are loaded again after the recreate.
        assertTrue(TestSupport.waitFor { "dot" in marks(a, plain) })
        assertTrue("alarm" in marks(a, alarmed))
        cell(a, plain).performClick()
        listed(a, "Dentist")
    }

    // Add with menu Add and CreateEventDialog: weekly with a time and an alarm
    @Test
    fun addStoresWeeklySeriesShownInListAndDots() {
        val day = month.atDay(5)
        val a = main()
        cell(a, day).performClick()
        menu(a, R.id.actionAdd)
        val dlg = dialog<CreateEventDialog>(a, CreateEventDialog::class.java.name)
        val v = dlg.requireView()
        // The name is padded on both sides, and the stored title is checked as Gym, so saving
        // trims it.
        v.findViewById<EditText>(R.id.etEventName).setText("  Gym ")
        v.findViewById<View>(R.id.tvTime).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            updateTime(18, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        // With the default 24-hour format, the picked 18:30 shows as 18:30.
        assertEquals("18:30", v.findViewById<TextView>(R.id.tvTime).text.toString())
        v.findViewById<CheckBox>(R.id.cbSetAlarm).performClick()
        // Repeat position 1 gives 52 rows from the chosen day, one week apart, all sharing one
        // repeat_event_id.
        v.findViewById<Spinner>(R.id.spAlarmPeriods).setSelection(1)
        v.findViewById<View>(R.id.btnOK).performClick()
        // The save lands after the click returns, so this polls until all 52 occurrences are
        // stored.
        assertTrue(TestSupport.waitFor { dao.getAllUserEvents().size == 52 })
        val rows = dao.getAllUserEvents().sortedBy { it.start_date }
        assertEquals((0L..51L).map { day.plusWeeks(it) }, rows.map { it.start_date })
        assertEquals(1, rows.map { it.repeat_event_id }.toSet().size)
        // Ticking the alarm without choosing another time stores the event time, 18:30, as
        // alarm_time as well.
        assertTrue(rows.all { it.title == "Gym" && it.event_time == LocalTime.of(18, 30) && it.alarm_time == LocalTime.of(18, 30) })
        listed(a, "Gym")
        assertTrue(listOf(day, day.plusWeeks(1)).all { "alarm" in marks(a, it) })
    }

    // Edit: one occurrence, then the whole series
    @Test
    fun editChangesOneOccurrenceThenWholeSeries() {
        val first = month.atDay(3)
        // Repeat 1 expands into 52 weekly rows from the 3rd, all sharing one series id.
        dao.insertAll(EventEntity.getRecurringEventsFrom(
            EventEntity.getUserManualEventFrom("Class", first, first, LocalTime.of(9, 0), null, 1)))
        val a = main()
        cell(a, first).performClick()
        listed(a, "Class")
        // With the recurring box left unticked, only the tapped occurrence is renamed; the other
        // 51 keep their title and the count stays 52.
        edit(a, all = false, name = "Class moved")
        listed(a, "Class moved")
        val afterOne = dao.getAllUserEvents()
        assertEquals(52, afterOne.size)
        assertEquals(listOf(first), afterOne.filter { it.title == "Class moved" }.map { it.start_date })
        // The singly edited row keeps alarm_repeat_position 1, the repeat value the series was
        // made with.
        assertEquals(listOf(1), afterOne.filter { it.title == "Class moved" }.map { it.alarm_repeat_position })

        // A later occurrence that still carries the old name is the starting point for the
        // whole-series edit.
        cell(a, first.plusWeeks(1)).performClick()
        listed(a, "Class")
        edit(a, all = true, name = "Lecture")
        // The whole-series edit rewrites every row, including the one renamed singly before, and
        // keeps the same 52 dates and one shared series id.
        assertTrue(TestSupport.waitFor { dao.getAllUserEvents().let { it.size == 52 && it.all { e -> e.title == "Lecture" } } })
        val series = dao.getAllUserEvents().sortedBy { it.start_date }
        assertEquals((0L..51L).map { first.plusWeeks(it) }, series.map { it.start_date })
        assertEquals(1, series.map { it.repeat_event_id }.toSet().size)
        listed(a, "Lecture")
    }

    // Edit: a whole monthly series from a 31st, whose first gap is no whole month (e.g. 31 January to 28 February)
    @Test
    fun editWholeMonthEndSeriesStaysMonthly() {
        // The first month from now that has 31 days and is followed by a shorter month, such as
        // January then February, so the second occurrence is clamped to that month's last day.
        val shown = generateSequence(month) { it.plusMonths(1) }.first { it.lengthOfMonth() == 31 && it.plusMonths(1).lengthOfMonth() < 31 }
        val first = shown.atDay(31)
        dao.insertAll(EventEntity.getRecurringEventsFrom(
            EventEntity.getUserManualEventFrom("Rent", first, first, LocalTime.of(9, 0), null, 2)))
        // The dates are captured before the edit; afterwards all 36 must be unchanged, with the
        // second still the next month's last day.
        val dates = dao.getAllUserEvents().map { it.start_date }.sortedBy { it }
        val a = main()
        // Pages forward month by month to the one that holds first, letting each scroll settle;
        // this runs zero times when that month is the current one.
        repeat(month.until(shown, ChronoUnit.MONTHS).toInt()) {
            a.findViewById<View>(R.id.btnNext).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        cell(a, first).performClick()
        listed(a, "Rent")
        edit(a, all = true, name = "Rent and bills")
        assertTrue(TestSupport.waitFor { dao.getAllUserEvents().let { it.isNotEmpty() && it.all { e -> e.title == "Rent and bills" } } })
        val series = dao.getAllUserEvents().sortedBy { it.start_date }
        assertEquals(36, series.size)
        assertEquals(dates, series.map { it.start_date })
        assertEquals(shown.plusMonths(1).atEndOfMonth(), series[1].start_date)
        listed(a, "Rent and bills")
    }

    // Edit and add still save when the system rebuilt the screen from its saved state (its
    // process ended) while the dialog was open; a turn keeps these dialogs, as they are retained.
    @Test
    fun editAndAddDialogsSaveAfterScreenRestored() {
        // Today is used so the event falls in the month the screen opens on.
        dao.insertAll(listOf(EventEntity.getUserManualEventFrom("Dentist", today, today, LocalTime.of(9, 0), null, 0)))
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A non-null mDataMap means the month's events are loaded; tapping earlier could find an
        // empty list.
        assertTrue(TestSupport.waitFor { first.get().mDataMap != null })
        cell(first.get(), today).performClick()
        listed(first.get(), "Dentist")
        rows(first.get())[0].findViewById<View>(R.id.btnEdit).performClick()
        (dialog<ConfirmEditEventDialog>(first.get(), ConfirmEditEventDialog::class.java.name).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // EditEventDialog is looked up under CreateEventDialog's tag, the tag it is shown with
        // here.
        dialog<EditEventDialog>(first.get(), CreateEventDialog::class.java.name)
        // The screen and its open edit dialog are saved and rebuilt. The dialog is looked up again
        // on the new screen, and its save must still reach the DAO.
        val second = restored(first)
        dialog<EditEventDialog>(second.get(), CreateEventDialog::class.java.name).requireView().run {
            findViewById<EditText>(R.id.etEventName).setText("Dentist moved")
            findViewById<View>(R.id.btnOK).performClick()
        }
        // The edit replaces the one stored title instead of adding a second row.
        assertTrue(TestSupport.waitFor { dao.getAllUserEvents().map { it.title } == listOf("Dentist moved") })

        // Runs the same check for an open create dialog, starting from the already restored
        // screen.
        TestSupport.openCreateDialogToday(second.get(), "Gym")
        val third = restored(second)
        dialog<CreateEventDialog>(third.get(), CreateEventDialog::class.java.name).requireView().run {
            // The name is set again on the rebuilt dialog's own field, so the save does not depend
            // on the typed text having been restored.
            findViewById<EditText>(R.id.etEventName).setText("Gym")
            findViewById<View>(R.id.btnOK).performClick()
        }
        assertTrue(TestSupport.waitFor { dao.getAllUserEvents().mapNotNull { it.title }.sorted() == listOf("Dentist moved", "Gym") })
    }

    // Delete: one occurrence, then the whole series
    @Test
    fun deleteRemovesOneOccurrenceThenWholeSeries() {
        val first = month.atDay(3)
        val next = first.plusWeeks(1)
        dao.insertAll(EventEntity.getRecurringEventsFrom(
            EventEntity.getUserManualEventFrom("Yoga", first, first, LocalTime.of(8, 0), null, 1)))
        // A separate single event on the second Yoga day makes that day list two entries, and the
        // whole-series delete must leave it in place.
        dao.insertAll(listOf(EventEntity.getUserManualEventFrom("Dentist", next, next, LocalTime.of(11, 0), null, 0)))
        val a = main()
        cell(a, first).performClick()
        listed(a, "Yoga")
        // Deleting one occurrence empties the first day's list and removes its dot, and 51 Yoga
        // rows remain.
        delete(a, all = false)
        listed(a)
        assertEquals(51, dao.getAllUserEvents().count { it.title == "Yoga" })
        assertFalse("dot" in marks(a, first))

        cell(a, next).performClick()
        // Yoga at 8:00 lists before Dentist at 11:00, so rows(a)[0] is the Yoga occurrence that
        // delete removes along with its series.
        listed(a, "Yoga", "Dentist")
        delete(a, all = true)
        listed(a, "Dentist")
        assertEquals(listOf("Dentist"), dao.getAllUserEvents().map { it.title })
    }

    // Rules: recurring expansion
    @Test
    fun recurringExpansionWeeklyMonthlyYearlyAndRanges() {
        // The 31st of January makes month-end clamping visible in the monthly expansion.
        val jan31 = LocalDate.of(today.year, 1, 31)
        fun expand(start: LocalDate, end: LocalDate, repeat: Int) =
            EventEntity.getRecurringEventsFrom(EventEntity.getUserManualEventFrom("E", start, end, LocalTime.NOON, null, repeat))

        // Repeat 0 on a single day gives back the event itself as a one-item list, with no series
        // id.
        val single = EventEntity.getUserManualEventFrom("E", jan31, jan31, LocalTime.NOON, null, 0)
        assertEquals(listOf(single), EventEntity.getRecurringEventsFrom(single))
        assertNull(single.repeat_event_id)
        // A four-day range with no repeat becomes four one-day rows, from 31 January to 3
        // February.
        val range = expand(jan31, jan31.plusDays(3), 0)
        assertEquals((0L..3L).map { jan31.plusDays(it) }, range.map { it.start_date })
        val weekly = expand(jan31, jan31, 1)
        assertEquals(52, weekly.size)
        assertEquals(jan31.plusWeeks(51), weekly.last().start_date)
        // Monthly gives 36 rows. The second is the last day of February, and the last is 31
        // December two years on, so each date is counted from the first one; a chain of plusMonths
        // would have stayed on the 28th or 29th after February.
        val monthly = expand(jan31, jan31, 2)
        assertEquals(36, monthly.size)
        assertEquals(YearMonth.of(today.year, 2).atEndOfMonth(), monthly[1].start_date)
        assertEquals(jan31.plusMonths(35), monthly.last().start_date)
        // The first leap year from this year on. Yearly gives ten rows from 29 February, and the
        // non-leap years fall on the 28th.
        val feb29 = LocalDate.of(generateSequence(today.year) { it + 1 }.first { Year.isLeap(it.toLong()) }, 2, 29)
        val yearly = expand(feb29, feb29, 3)
        assertEquals((0L..9L).map { feb29.plusYears(it) }, yearly.map { it.start_date })
        assertEquals(feb29.plusYears(1).withDayOfMonth(28), yearly[1].start_date)
        // Each expansion is one new series of one-day rows.
        val ids = listOf(range, weekly, monthly, yearly).map { list ->
            assertTrue(list.all { it.end_date == it.start_date && it.title == "E" })
            // Each list has one shared, non-null repeat_event_id, even the plain range, and the
            // four ids all differ.
            list.map { it.repeat_event_id }.toSet().single()!!
        }
        assertEquals(4, ids.toSet().size)
    }

    // Rules: time formats, 24h by default and 12h by the time-format setting, in the formatter and the list
    @Test
    fun timeFormatSettingSwitchesBetween24hAnd12h() {
        val day = month.atDay(5)
        val event = EventEntity.getUserManualEventFrom("Late", day, day, LocalTime.of(14, 5), null, 0)
        assertEquals("14:05", FormatUtils.getFormattedTime(LocalTime.of(14, 5), app))
        // A null time formats as the empty string.
        assertEquals("", FormatUtils.getFormattedTime(null, app))
        // A row's text: the date, then the alarm time if set, else the event time; a holiday shows no time.
        val d = DateTimeFormatter.ofPattern("d MMMM", Locale.getDefault())
        val date = day.format(d)
        assertEquals("$date 14:05", FormatUtils.getDateTimeTextFor(event, "d MMMM", app))
        // The alarm time is set on a copy, so event itself is stored below without one.
        assertEquals("$date 07:15", FormatUtils.getDateTimeTextFor(event.copy().apply { alarm_time = LocalTime.of(7, 15) }, "d MMMM", app))
        // A holiday spanning two days shows both dates joined by " - ".
        assertEquals("$date - ${day.plusDays(1).format(d)}",
            FormatUtils.getDateTimeTextFor(EventEntity.getHolidayEventFrom(1, "H", day, day.plusDays(1)), "d MMMM", app))

        dao.insertAll(listOf(event))
        val a = main()
        cell(a, day).performClick()
        // layout runs inside the poll so that rebound rows are measured and can be found by
        // adapter position.
        assertTrue(TestSupport.waitFor { layout(a); rowText(a, R.id.eventDateTime) == listOf("$date 14:05") })
        // The setting changes while the day is open, and the list must switch to the 12-hour form
        // without the day being tapped again.
        CustomizationHelper.setTimeFormat(app, "hh:mm a")
        assertEquals("02:05 PM", FormatUtils.getFormattedTime(LocalTime.of(14, 5), app))
        assertTrue(TestSupport.waitFor { layout(a); rowText(a, R.id.eventDateTime) == listOf("$date 02:05 PM") })
    }

    // Rules: Add's refusals and the create dialog's checks
    @Test
    fun createDialogChecksNoDayBlankNameAndRange() {
        val a = main()
        menu(a, R.id.actionAdd)
        // With no day selected, Add only shows a toast and opens no dialog.
        assertEquals(a.getString(R.string.select_date_first), ShadowToast.getTextOfLatestToast())
        assertNull(a.supportFragmentManager.findFragmentByTag(CreateEventDialog::class.java.name))

        val day = month.atDay(5)
        cell(a, day).performClick()
        menu(a, R.id.actionAdd)
        val dlg = dialog<CreateEventDialog>(a, CreateEventDialog::class.java.name)
        val v = dlg.requireView()
        v.findViewById<EditText>(R.id.etEventName).setText("   ")
        // A name made only of spaces is refused: a toast shows, the dialog stays open, and nothing
        // is stored.
        v.findViewById<View>(R.id.btnOK).performClick()
        assertEquals(a.getString(R.string.event_name_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(dlg.dialog!!.isShowing)
        // waitFor with a condition that is never true serves as a plain 300 ms wait, giving any
        // background save time to land before the empty check.
        TestSupport.waitFor(300) { false }
        assertTrue(dao.getAllUserEvents().isEmpty())

        // Dates: a new start carries the end along; an end after the start locks the repeat at "none",
        // and the range is stored one row a day.
        v.findViewById<EditText>(R.id.etEventName).setText("Trip")
        val spinner = v.findViewById<Spinner>(R.id.spAlarmPeriods)
        // Weekly is picked first, so the check below can see the end date reset it.
        spinner.setSelection(1)
        v.findViewById<CheckBox>(R.id.cbHasEndDate).performClick()
        val start = day.plusDays(1)
        pickDate(v.findViewById(R.id.tvStartDate), start)
        // Picking a start copies it to the end date, and while the range is one day the repeat
        // spinner stays enabled.
        assertEquals(v.findViewById<TextView>(R.id.tvStartDate).text, v.findViewById<TextView>(R.id.tvEndDate).text)
        assertTrue(spinner.isEnabled)
        // An end two days after the start forces repeat back to position 0 and disables the
        // spinner; saving then stores three rows, one for each day.
        pickDate(v.findViewById(R.id.tvEndDate), start.plusDays(2))
        assertEquals(0, spinner.selectedItemPosition)
        assertFalse(spinner.isEnabled)
        v.findViewById<View>(R.id.btnOK).performClick()
        assertTrue(TestSupport.waitFor { dao.getAllUserEvents().size == 3 })
        assertEquals((0L..2L).map { start.plusDays(it) }, dao.getAllUserEvents().map { it.start_date }.sortedBy { it })
    }

    private fun pickDate(field: View, date: LocalDate) {
        field.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePickerDialog counts months from 0, hence monthValue - 1; idle then runs the
            // posted callback that writes the chosen date into the field.
            updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun main(): MainActivity {
        // Builds the screen, waits for its month data, and waits another 100 ms for views bound
        // from that data. It then lays out the decor view so the cells and rows exist.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(TestSupport.waitFor { a.mDataMap != null })
        TestSupport.waitFor(100) { false }
        layout(a)
        return a
    }

    /** Saves the screen's state and ends it, then rebuilds it from that state as the system does. */
    private fun restored(controller: ActivityController<MainActivity>): ActivityController<MainActivity> {
        val state = Bundle()
        // Pause, stop, saveInstanceState and destroy follow the system's order when it ends the
        // process. setup(state) then builds a new activity whose fragments, including any open
        // dialog, are rebuilt from the Bundle.
        controller.pause().stop().saveInstanceState(state).destroy()
        return Robolectric.buildActivity(MainActivity::class.java).setup(state)
            .also { assertTrue(TestSupport.waitFor { it.get().mDataMap != null }) }
    }

    /**
     * Builds the month title expected in tvMonth, the full month name and the four-digit year in
     * the default locale.
     */
    private fun title(m: YearMonth) = m.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()))

    private fun calendar(a: MainActivity) = a.findViewById<CalendarView>(R.id.calendarView)

    /**
     * Measures and lays out the tree by hand at 1080x1920, since nothing else does it here; the
     * calendar's pages and the list's rows only exist after a layout pass.
     */
    private fun layout(a: MainActivity) {
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    /** The shown month's page. */
    private fun page(a: MainActivity): android.view.ViewGroup {
        layout(a)
        // A page's adapter position is its month count from mStartMonth, so the month two after
        // the start month is position 2. findViewByPosition returns null when that page is not
        // laid out, and the cast then fails.
        val position = a.mStartMonth.until(calendar(a).findFirstVisibleMonth()!!.yearMonth, ChronoUnit.MONTHS).toInt()
        return calendar(a).layoutManager!!.findViewByPosition(position) as android.view.ViewGroup
    }

    /** The cell of [date] on the shown month's page (only that month's days show their number). */
    private fun cell(a: MainActivity, date: LocalDate): View {
        val page = page(a)
        // Cells of neighbouring months keep their number hidden, so the visible-text filter leaves
        // exactly one match, and single fails the test otherwise.
        return (0 until page.childCount).map { page.getChildAt(it) }.single {
            val text = it.findViewById<TextView>(R.id.calendarDayText)
            text.visibility == View.VISIBLE && text.text.toString() == date.dayOfMonth.toString()
        }
    }

    /** What the day's cell shows: event dot, alarmed dot, circle (holiday or selection), today, week number. */
    private fun marks(a: MainActivity, date: LocalDate): List<String> = cell(a, date).let { c ->
        mapOf(R.id.calendarDayEventDot to "dot", R.id.calendarDayAlarmedEventDot to "alarm",
            R.id.calendarDayHolidayBackground to "circle", R.id.calendarDayBackground to "today", R.id.calendarWeekText to "week")
            .filterKeys { c.findViewById<View>(it).visibility == View.VISIBLE }.values.toList()
    }

    private fun menu(a: MainActivity, id: Int) {
        // performIdentifierAction returns false when no item handles the id, which fails the test;
        // the 200 ms wait lets the handler's posted work run.
        assertTrue(a.mToolbar!!.menu.performIdentifierAction(id, 0))
        TestSupport.waitFor(200) { false }
    }

    private fun rows(a: MainActivity): List<View> {
        val list = a.findViewById<RecyclerView>(R.id.listEvents)
        // Only rows currently bound to a view are returned, since mapNotNull drops positions out
        // of sight, which is why callers lay out first.
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun rowText(a: MainActivity, id: Int) = rows(a).map { it.findViewById<TextView>(id).text.toString() }

    /** Waits until the day's list shows [titles], in this order. */
    private fun listed(a: MainActivity, vararg titles: String) =
        assertTrue(TestSupport.waitFor { layout(a); rowText(a, R.id.eventTitle) == titles.toList() })

    /**
     * The cast to T is unchecked, so a fragment of another type under the tag fails only where the
     * caller uses it as T.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : DialogFragment> dialog(a: MainActivity, tag: String): T {
        var found: T? = null
        // Polls until the fragment exists and its dialog is showing, because the dialog is shown
        // after the click returns.
        assertTrue(TestSupport.waitFor {
            found = a.supportFragmentManager.findFragmentByTag(tag) as T?
            found?.dialog?.isShowing == true
        })
        return found!!
    }

    private fun checkAndConfirm(d: Dialog, all: Boolean) {
        // Both confirmation dialogs carry this box, and it must be visible, which holds for the
        // series rows the tests act on; its ticked state chooses one occurrence or the whole
        // series.
        val box = d.findViewById<CheckBox>(R.id.cbRecurringAsWell)
        assertEquals(View.VISIBLE, box.visibility)
        box.isChecked = all
        (d as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun edit(a: MainActivity, all: Boolean, name: String) {
        // Always acts on the first listed row, so callers arrange that it is the intended one.
        rows(a)[0].findViewById<View>(R.id.btnEdit).performClick()
        checkAndConfirm(dialog<ConfirmEditEventDialog>(a, ConfirmEditEventDialog::class.java.name).dialog!!, all)
        val v = dialog<EditEventDialog>(a, CreateEventDialog::class.java.name).requireView()
        // For the whole series the dialog first looks up the series' dates and enables the fields.
        assertTrue(TestSupport.waitFor { v.findViewById<View>(R.id.tvStartDate).isEnabled })
        v.findViewById<EditText>(R.id.etEventName).setText(name)
        v.findViewById<View>(R.id.btnOK).performClick()
    }

    private fun delete(a: MainActivity, all: Boolean) {
        // Like edit, deletes the first listed row after confirming.
        rows(a)[0].findViewById<View>(R.id.btnDelete).performClick()
        checkAndConfirm(dialog<DeleteEventDialog>(a, DeleteEventDialog::class.java.name).dialog!!, all)
    }
}
