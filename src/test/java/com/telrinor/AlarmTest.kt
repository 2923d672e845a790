package com.telrinor

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.telrinor.activity.AlarmDialogActivity
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import com.telrinor.dialog.AlarmScreenDialog
import com.telrinor.dialog.SystemOverlayDialog
import com.telrinor.sync.AlarmSchedulerService
import com.telrinor.util.AlarmNotificationService
import com.telrinor.util.AudioAlarmService
import com.telrinor.widget.CalendarWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit
import java.time.Duration
import java.util.Locale
import kotlin.concurrent.thread

/** Alarms and reminders, from saving an event to the alarm screen, the notification and a reboot. */
@RunWith(RobolectricTestRunner::class)
class AlarmTest {

    /**
     * The test application Robolectric makes for this test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each use, from the current application.
     */
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)

    @Before
    fun setUp() {
        // Shared singletons are reset so one test's state does not carry into the next.
        TestSupport.resetSingletons()
        // Robolectric leaves the process name of ApplicationInfo empty (a device sets the package
        // name); WorkManager compares it with the running process and runs no work otherwise.
        app.applicationInfo.processName = app.packageName
    }

    @Test
    fun eventWithAlarmRingsOnItsTimeUntilSwipedAway() {
        // A time later today, so the alarm is scheduled for today and not tomorrow.
        val alarm = alarmLaterToday()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        addEventToday(main, "Dentist", alarm)

        // No overlay permission yet: the app asks for it, as the alarm screen needs it from Android 10.
        val overlay = main.supportFragmentManager.findFragmentByTag(SystemOverlayDialog::class.java.name) as DialogFragment?
        assertTrue(overlay?.dialog?.isShowing == true)

        // Scheduling happens in background work, so the alarm is waited for rather than read at
        // once.
        val scheduled = waitForAlarm(AudioAlarmService::class.java.name)
        // The trigger is the exact minute chosen, in the device's zone.
        assertEquals(millis(LocalDate.now().atTime(alarm)), scheduled.triggerAtTime)

        // The alarm goes off: its foreground service brings up the alarm screen with the title.
        val fired = shadowOf(scheduled.operation).savedIntent
        // Fires the service with the very intent the alarm's PendingIntent carries. The flags are
        // 0 and the startId is 1.
        Robolectric.buildService(AudioAlarmService::class.java, fired).create().startCommand(0, 1)
        // Takes the intent the service passed to startActivity.
        val screenIntent = shadowOf(app).nextStartedActivity
        assertEquals(AlarmDialogActivity::class.java.name, screenIntent.component?.className)

        var player: MediaPlayer? = null
        // Catches the player the alarm screen creates.
        ShadowMediaPlayer.setCreateListener { mp, _ -> player = mp }
        // The Robolectric player needs media info for a data source, or preparing it fails. This
        // one lasts 30 s and prepares with no delay, and the URI must be the one the screen plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://com.telrinor/raw/anthem_id")),
            ShadowMediaPlayer.MediaInfo(30_000, 0))
        val screen = Robolectric.buildActivity(AlarmDialogActivity::class.java, screenIntent).setup().get()
        val alarmDialog = screen.supportFragmentManager.findFragmentByTag(AlarmScreenDialog::class.java.name) as AlarmScreenDialog
        val window = alarmDialog.requireDialog()
        assertTrue(window.isShowing)
        assertEquals("Dentist", window.findViewById<TextView>(R.id.tvEvent).text.toString())
        // The non-null player shows the screen made one.
        assertTrue(player!!.isPlaying)
        assertTrue(player!!.isLooping)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification outlives the stopped service because it was detached.
        assertNotNull(notifications.getNotification(AudioAlarmService.NOTIFICATION_ID))

        swipe(window.findViewById(R.id.btnDismissSwipe))
        assertFalse(window.isShowing)
        assertTrue(screen.isFinishing)
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player!!).state)
        // The alarm's notification goes too, so it cannot bring the screen back.
        assertNull(notifications.getNotification(AudioAlarmService.NOTIFICATION_ID))
    }

    /** A tap on the far side does not stop the alarm, and a recreated screen leaves one sound playing. */
    @Test
    fun alarmScreenRingsOnThroughATapAndARecreation() {
        // Every player made is kept, so a second one from the recreation can be told apart.
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { mp, _ -> players.add(mp) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://com.telrinor/raw/anthem_id")),
            ShadowMediaPlayer.MediaInfo(30_000, 0))
        val intent = Intent(app, AlarmDialogActivity::class.java).putExtra("extraEventTitle", "Dentist")
        val screen = Robolectric.buildActivity(AlarmDialogActivity::class.java, intent).setup()
        val window = (screen.get().supportFragmentManager.findFragmentByTag(AlarmScreenDialog::class.java.name) as AlarmScreenDialog).requireDialog()

        // A tap at the far side without a drag must not count as a swipe.
        swipe(window.findViewById(R.id.btnDismissSwipe), drag = false)
        assertTrue(window.isShowing)
        // single() also proves the tap made no second player.
        assertTrue(players.single().isPlaying)

        // The old screen's player must be released and a new one must play, so exactly one sound
        // is heard.
        screen.recreate()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.first()).state)
        assertTrue(players.last().isPlaying)
    }

    @Test
    fun holidayAlarmPostsReminderNotification() {
        // As the holiday download stores a holiday and then reschedules the alarms.
        val tomorrow = LocalDate.now().plusDays(1)
        store(EventEntity.getHolidayEventFrom(910001, "Harvest Day", tomorrow, tomorrow))
        AlarmSchedulerService.startService(app)

        val scheduled = waitForAlarm(AlarmNotificationService::class.java.name)
        // A holiday has no time of its own, and its reminder falls at 07:01 on its day.
        assertEquals(millis(tomorrow.atTime(7, 1)), scheduled.triggerAtTime)
        Robolectric.buildService(AlarmNotificationService::class.java, shadowOf(scheduled.operation).savedIntent)
            .create().startCommand(0, 1)

        // single() fails on zero or on more than one notification.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Harvest Day", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A tap on the reminder opens LaunchActivity.
        assertEquals(LaunchActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun bootSetsTheNextAlarmAgain() {
        val tomorrow = LocalDate.now().plusDays(1)
        store(EventEntity.getUserManualEventFrom("Flight", tomorrow, tomorrow, LocalTime.of(6, 30), LocalTime.of(6, 30), 0))
        // Nothing is scheduled before the boot, so the alarm found below comes from the boot
        // broadcast.
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())

        // Sent as the system sends it after a reboot.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        val scheduled = waitForAlarm(AudioAlarmService::class.java.name)
        assertEquals(millis(tomorrow.atTime(6, 30)), scheduled.triggerAtTime)
        assertEquals("Flight", shadowOf(scheduled.operation).savedIntent.getStringExtra("extraEventTitle"))
        // The widget's midnight refresh is set again too.
        assertNotNull(findAlarm(CalendarWidget::class.java.name))
    }

    /**
     * An alarm later today, at least a minute ahead. Where the clock allows, one whose old stored
     * "h:m a" text sorts before now's (10:00 at 9:28, 2:10 PM at 2:05 PM), which only a stored form
     * in clock order schedules. In the last two minutes of the day, the next day is waited for.
     */
    private fun alarmLaterToday(): LocalTime {
        // now.plusMinutes(1) is also checked, so the chosen text still sorts earlier if the minute
        // turns during the test.
        val now = LocalTime.now()
        // Minutes are not padded in this pattern: 10:00 gives "10:0 AM", which sorts before "9:28
        // AM" because '1' < '9'.
        val old = DateTimeFormatter.ofPattern("h:m a", Locale.US)
        val nowTexts = listOf(now, now.plusMinutes(1)).map { it.format(old) }
        // Starting two minutes on and cut to the minute keeps every candidate at least a minute
        // ahead. takeWhile stops where the minutes wrap past midnight.
        val later = generateSequence(now.plusMinutes(2).truncatedTo(ChronoUnit.MINUTES)) { it.plusMinutes(1) }
            .takeWhile { it > now }.toList()
        if (later.isEmpty()) {
            // This sleeps until one second past midnight (86_400 + 1). At 23:58:30 that is 86_401
            // - 86_310 = 91 s.
            Thread.sleep((86_401L - now.toSecondOfDay()) * 1000L)
            return alarmLaterToday()
        }
        // When no later time sorts earlier as text, the first later minute is used.
        return later.firstOrNull { at -> nowTexts.all { at.format(old) < it } } ?: later.first()
    }

    /** As the user does it: taps today in the calendar, Add, types the title, sets the time and ticks the alarm. */
    private fun addEventToday(main: MainActivity, title: String, time: LocalTime) {
        val form = TestSupport.openCreateDialogToday(main, title)
        form.findViewById<View>(R.id.tvTime).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(time.hour, time.minute)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        form.findViewById<CheckBox>(R.id.cbSetAlarm).isChecked = true
        form.findViewById<View>(R.id.btnOK).performClick()
        // Lets the save's posted work run on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A finger drags the knob of SwipeButton to the far side and lets go; without [drag] it only taps there. */
    private fun swipe(button: View, drag: Boolean = true) {
        // 90% of the width is the knob's far side; y is the vertical middle.
        val x = button.width * 0.9f
        val y = button.height / 2f
        val down = SystemClock.uptimeMillis()
        // A drag goes down near the left edge, moves to x and lifts there. A tap goes down and up
        // at x.
        val path = if (drag) listOf(MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_MOVE to x, MotionEvent.ACTION_UP to x)
            else listOf(MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_UP to x)
        for ((action, at) in path) {
            // Every event of one gesture shares the same down time, as real input does.
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at, y, 0)
            button.dispatchTouchEvent(event)
            event.recycle()
        }
        // Moves the paused looper's clock on a second, so anything posted after the release runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * The join waits for the insert, so the row is stored before the next step.
     */
    private fun store(event: EventEntity) =
        thread { DBHelper.getInstance(app)?.db?.eventDAO()?.insert(event) }.join()

    /**
     * Alarms are told apart by the class of the component their PendingIntent starts.
     */
    private fun findAlarm(component: String): ScheduledAlarm? = shadowOf(alarmManager).scheduledAlarms
        .firstOrNull { shadowOf(it.operation).savedIntent.component?.className == component }

    /**
     * waitFor may time out; the lookup after it then throws, naming the component.
     */
    private fun waitForAlarm(component: String): ScheduledAlarm {
        TestSupport.waitFor { findAlarm(component) != null }
        return findAlarm(component) ?: throw AssertionError("no alarm for $component")
    }

    /**
     * Epoch millis of a local time in the device's zone, the form AlarmManager trigger times take.
     */
    private fun millis(dateTime: LocalDateTime) = dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}
