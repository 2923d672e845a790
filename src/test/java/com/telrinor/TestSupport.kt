package com.telrinor

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.telrinor.database.DBHelper
import com.telrinor.dialog.CreateEventDialog
import com.telrinor.util.AdmobHelper
import com.telrinor.util.PlayBillingClient
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate

/** What the tests share: a fresh start for the app's singletons, and waiting on its background work. */
object TestSupport {

    /**
     * Robolectric gives each test a new application, but static singletons stay: drop them so each
     * test opens its own database, ads helper, billing client and WorkManager, on the current month.
     */
    fun resetSingletons() {
        for (type in listOf(DBHelper::class.java, AdmobHelper::class.java, PlayBillingClient::class.java)) {
            // Fields are static, so the receiver is null; the next getInstance builds a fresh one
            // on this test's application.
            type.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        }
        // Both static instances must be cleared, or WorkManager keeps the last test's context and
        // database.
        val workManager = Class.forName("androidx.work.impl.WorkManagerImpl")
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            workManager.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        MainActivity.SelectedMonth = null
    }

    /** As the user does it: taps today in the calendar, then Add, and types the title; returns the form. */
    fun openCreateDialogToday(main: MainActivity, title: String): View {
        val root = main.window.decorView
        // Views made during layout exist only after a measure and layout pass, so this runs first.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val calendar = main.findViewById<View>(R.id.calendarView)
        val day = LocalDate.now().dayOfMonth.toString()
        // Only the shown cell with today's number counts; any hidden cell with the same number is
        // skipped.
        var cell: View = views(calendar).first { it.id == R.id.calendarDayText && it.isShown && (it as TextView).text == day }
        // The tappable cell is the view two levels below the calendar, so climb until its
        // grandparent is the calendar.
        while (cell.parent.parent !== calendar) cell = cell.parent as View
        cell.performClick()
        shadowOf(main).clickMenuItem(R.id.actionAdd)
        // Lets the dialog's fragment transaction commit before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val form = (main.supportFragmentManager.findFragmentByTag(CreateEventDialog::class.java.name) as DialogFragment).requireView()
        form.findViewById<EditText>(R.id.etEventName).setText(title)
        return form
    }

    /** The view and every view below it. */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Runs the main looper, letting background threads and Room's queries finish, until [done] holds. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // The sleep gives background threads time to finish, and the next idle delivers their
            // results to the main thread.
            Thread.sleep(20)
        }
        // One last idle and check, so a result that arrived during the final sleep still counts.
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }
}
