/*
 * Places CalendarWidget through Robolectric's shadow AppWidgetManager and obtains the
 * RemoteViewsFactory that its list uses by building CalendarWidgetService from the list's own
 * adapter intent. The factory's rows are reduced to layout, text and sometimes colour, and
 * compared with expected Row lists. onCreate and onDataSetChanged run on a separate thread that is
 * joined before asserting. The second test adds an event through MainActivity and checks that an
 * update broadcast names this widget id.
 */
package com.telrinor.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViewsService
import android.widget.TextView
import com.telrinor.LaunchActivity
import com.telrinor.MainActivity
import com.telrinor.R
import com.telrinor.TestSupport
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import com.telrinor.util.CustomizationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle
import java.util.Locale
import kotlin.concurrent.thread

/** The home-screen widget, placed through the app-widget manager. */
@RunWith(RobolectricTestRunner::class)
class CalendarWidgetTest {

    private val app = RuntimeEnvironment.getApplication()
    // Applied into a host view as a launcher does, so the list gets its remote adapter.
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app)).apply { setAlwaysRecreateViewsDuringUpdate(true) }
    /**
     * Captured once per test instance, so every expectation uses the same date.
     */
    private val today = LocalDate.now()

    /**
     * color is null where rows() does not check the colour.
     */
    private data class Row(val layout: Int, val text: String, val color: Int? = null)

    @Before
    fun setUp() = TestSupport.resetSingletons()

    @Test
    fun widgetShowsTodayThenTheMonthAndOpensTheApp() {
        // A 12-hour format, which is why expected times use the pattern "hh:mm a".
        CustomizationHelper.setTimeFormat(app, "hh:mm a")
        val id = widgets.createWidget(CalendarWidget::class.java, R.layout.widget_layout)
        val view = widgets.getViewFor(id)

        val date = view.findViewById<TextView>(R.id.tvTodayText)
        // For example, "Monday, 3 March": weekday, day without padding and full month name.
        assertEquals(today.format(DateTimeFormatter.ofPattern("EEEE, d MMMM")), date.text.toString())
        assertEquals(app.getColor(R.color.date_font_color), date.currentTextColor)
        assertEquals(app.getColor(R.color.colorPrimary), (date.background as ColorDrawable).color)

        val factory = factoryOf(view)
        onBinderThread { factory.onCreate() }
        val none = Row(R.layout.widget_list_item, app.getString(R.string.no_events))
        val month = Row(R.layout.widget_header_item, today.month.getDisplayName(TextStyle.FULL, Locale.getDefault()),
            app.getColor(R.color.date_font_color))
        // With an empty database, the today section shows no_events, then the month header, then
        // no_events for the month.
        assertEquals(listOf(none, month, none), rows(factory))

        // A holiday, an imported event and two user events today, and a holiday period begun last month.
        onBinderThread {
            // If getInstance returns null, nothing is inserted and the row assertion below fails.
            DBHelper.getInstance(app)?.db?.eventDAO()?.insertAll(listOf(
                EventEntity.getHolidayEventFrom(910001, "Harvest Day", today, today),
                EventEntity.getHolidayEventFrom(910002, "Winter Break", today.minusMonths(1), today.plusDays(1)),
                EventEntity.getGoogleCalendarEventFrom(7, "Team sync", today.atTime(10, 0), false, true),
                EventEntity.getUserManualEventFrom("Lunch", today, today, LocalTime.of(12, 30), null, 0),
                EventEntity.getUserManualEventFrom("Call mum", today, today, LocalTime.of(18, 15), LocalTime.of(18, 15), 0)))
            // Re-reads the data on the same thread right after the insert, as a launcher does
            // after a change.
            factory.onDataSetChanged()
        }
        val day = today.format(DateTimeFormatter.ofPattern("d MMM"))
        fun time(h: Int, m: Int) = LocalTime.of(h, m).format(DateTimeFormatter.ofPattern("hh:mm a"))
        val eventColor = app.getColor(android.R.color.holo_green_dark)
        val alarmColor = app.getColor(R.color.darkBlue)
        // Winter Break, running from last month until tomorrow, appears in today's section but not
        // in the month section. Lunch, which has no alarm, takes holo_green_dark; Call mum, which
        // has an alarm, takes darkBlue.
        assertEquals(listOf(
            Row(R.layout.widget_list_item_holiday, "Winter Break"),
            Row(R.layout.widget_list_item_holiday, "Harvest Day"),
            Row(R.layout.widget_list_item_imported, "${time(10, 0)}: Team sync"),
            Row(R.layout.widget_list_item, "${time(12, 30)}: Lunch", eventColor),
            Row(R.layout.widget_list_item, "${time(18, 15)}: Call mum", alarmColor),
            month,
            Row(R.layout.widget_list_item_holiday, "$day: Harvest Day"),
            Row(R.layout.widget_list_item_imported, "$day, ${time(10, 0)}: Team sync"),
            Row(R.layout.widget_list_item, "$day, ${time(12, 30)}: Lunch", eventColor),
            Row(R.layout.widget_list_item, "$day, ${time(18, 15)}: Call mum", alarmColor)), rows(factory))

        view.findViewById<View>(R.id.widgetRoot).performClick()
        // A tap anywhere on the widget root opens LaunchActivity, not MainActivity.
        assertEquals(LaunchActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun addingAnEventRefreshesTheWidget() {
        val id = widgets.createWidget(CalendarWidget::class.java, R.layout.widget_layout)
        val factory = factoryOf(widgets.getViewFor(id))
        onBinderThread { factory.onCreate() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clears the broadcasts sent so far, so that only those caused by adding the event are
        // checked.
        shadowOf(app).clearBroadcastIntents()

        addEventToday(main, "Haircut")

        assertTrue(TestSupport.waitFor {
            shadowOf(app).broadcastIntents.any {
                it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE &&
                    it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.contains(id) == true
            }
        })
        // The test itself refreshes the factory, as the launcher would after the update broadcast.
        onBinderThread { factory.onDataSetChanged() }
        // The new event is the first row, formatted as "time: title".
        assertTrue(rows(factory)[0].text.endsWith(": Haircut"))
    }

    /** The factory the widget's list asks CalendarWidgetService for, with the list's own adapter intent. */
    private fun factoryOf(widget: View): RemoteViewsService.RemoteViewsFactory {
        val list = widget.findViewById<ListView>(R.id.listEvents)
        // Reads the private mRemoteAdapter of the list and its mIntent through reflection, so the
        // service gets the same intent the launcher would use.
        val intent = ReflectionHelpers.getField<Intent>(ReflectionHelpers.getField<Any>(list, "mRemoteAdapter"), "mIntent")
        assertEquals(CalendarWidgetService::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(CalendarWidgetService::class.java, intent).create().get()
        return service.onGetViewFactory(intent)
    }

    /** Each row as the launcher draws it: its layout, text and, for user events and the header, colour. */
    private fun rows(factory: RemoteViewsService.RemoteViewsFactory) = (0 until factory.count).map {
        val views = factory.getViewAt(it)
        // Inflates the row into a FrameLayout parent; the cast requires each row's root to be a
        // TextView.
        val text = views.apply(app, FrameLayout(app)) as TextView
        // Only the header and user-event rows other than the no_events placeholder have their
        // colour compared.
        val coloured = views.layoutId == R.layout.widget_header_item ||
            (views.layoutId == R.layout.widget_list_item && text.text.toString() != app.getString(R.string.no_events))
        Row(views.layoutId, text.text.toString(), if (coloured) text.currentTextColor else null)
    }

    /** The launcher calls the factory's onCreate and onDataSetChanged off the main thread. */
    private fun onBinderThread(block: () -> Unit) = thread { block() }.join()

    /** As the user does it: taps today in the calendar, Add, types the title and saves. */
    private fun addEventToday(main: MainActivity, title: String) {
        // TestSupport opens the create dialog for today with the title filled in; clicking btnOK
        // saves it.
        val form = TestSupport.openCreateDialogToday(main, title)
        form.findViewById<View>(R.id.btnOK).performClick()
    }
}
